/*
 * Holds the state of a tilted map camera and turns it into an OpenGL look-at view matrix,
 * notifying registered listeners after each recalculation. Finger gestures go through scroll and
 * scale, which build up requestedPosition and requestedZoom and soften any overshoot past the
 * bounds with a tanh curve. Smooth moves, zoom-level changes and the spring back after a gesture
 * run in an elastic loop that elasticHandler posts about every 33 ms; each tick eases zoom and
 * centerPosition toward their targets and bounds, and the loop repeats while elasticFlag stays
 * set. Bounds come from the map config or, when zoomed into a selected district, from the
 * positions of the turfs given to addTurfs. setMap must run before any method that reads
 * mapConfig.
 */
package ata.stingray.widget.map;

import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import ata.stingray.core.resources.TurfState;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// TODO this should probably be a class keeping track of its state within an interface service
public class MapCamera {

  private static final String TAG = MapCamera.class.getCanonicalName();

  // Listeners to inform of changes
  private ArrayList<SoftReference<iCameraListener>> listeners = new ArrayList<>();

  // Map config for this map
  protected MapConfig mapConfig;

  // User interaction related
  protected boolean zoomLocked = false;
  protected boolean userInputsLocked = false;

  // Rendering related
  protected float[] viewMatrix = new float[16];
  /**
   * Only calculateViewMatrix writes this in this class; it is derived from centerPosition, zoom
   * and cameraEyeOffset.
   */
  protected float[] eyePosition = new float[3];
  protected float[] centerPosition = new float[3];
  /**
   * Camera distance, eased toward cameraDistanceMinimum when zoomed in and cameraDistanceMaximum
   * when zoomed out; setMap overwrites this initial value.
   */
  protected float zoom = 1.0f;

  // Zoom state related
  protected boolean isZoomedIn = false;

  // View Zooming related
  protected boolean isChangingZoom = false;
  /**
   * Target that the elastic loop moves centerPosition toward; callers set only x and z, and
   * checkMoveToPosition clamps those to the camera bounds.
   */
  protected float[] moveToPosition = new float[3];
  protected float[] moveDiff = new float[3];
  /**
   * Unconstrained target of finger scrolling; centerPosition is derived from it, so overshoot
   * builds up here while the visible center stays near the bound.
   */
  protected float[] requestedPosition = new float[3];
  /**
   * Unconstrained distance that scale divides; every elastic tick resets it to zoom.
   */
  protected float requestedZoom;

  /**
   * Built with the no-argument constructor, so it posts to the Looper of the thread that created
   * the camera.
   */
  protected Handler elasticHandler = new Handler();

  protected boolean isScrolling = false; //todo: not sure if this is used anymore
  protected boolean isScaling = false;
  /**
   * True when the last scrollToMapCoords left the center more than 0.5 map units from the
   * requested point.
   */
  protected boolean isHardConstrained = false;

  /**
   * Maps a district id to the position ids of its turfs; addTurfs rebuilds it and getCameraBounds
   * reads it under the same lock.
   */
  protected SparseArray<ArrayList<Integer>> turfLocationIds = new SparseArray<>();

  /**
   * -1 means no district; any other value indexes mapConfig.districts.
   */
  protected int selectedDistrict = -1;

  protected Handler handler;
  protected Runnable finishedConstraintsRunnable;


  public MapCamera() {
    zoom = 1.0f;
  }

  /**
   * Set the focus district to set the camera to look at.
   */
  public void setFocusDistrict(int districtIndex) {
    // note: current implementation will not scroll if we are already zoomed in 
    if (!isZoomedIn) {
      if (districtIndex != -1) {
        if (districtIndex >= mapConfig.districts.length) {
          Crashlytics.log(String.format(
              "Attempting to focus on district that is out of bounds in the map config. (index: %d, length: %d)",
                  districtIndex, mapConfig.districts.length));
        }

        // Map x comes from position[0] and map y from position[2], the world z axis, each shifted
        // by the district's two-element cameraCenterPosition.
        MapConfig.DistrictConfig config = mapConfig.districts[districtIndex];
        float mapX = config.position[0] + config.cameraCenterPosition[0];
        float mapY = config.position[2] + config.cameraCenterPosition[1];
        smoothScrollToMapCoords(mapX, mapY);
        checkMoveToPosition();
      }
    }
  }

  /**
   * Use this method if you want to set the selectedDistrict without updating the backing field in
   * the MapContext. e.g. for setting the districts for the background map. Otherwise use the
   * MapWidget.setSelectedDistrict(int) so that the background map is consistent between
   * transitions.
   */
  public void setSelectedDistrict(int districtIndex) {
    // While inputs or zoom are locked the call does nothing, including the -1 deselect.
    if (!userInputsLocked && !zoomLocked) {
      selectedDistrict = districtIndex;
      if (selectedDistrict != -1) {
        if (selectedDistrict >= mapConfig.districts.length) {
          Log.e(TAG, "Attempting to select district that is out of bounds in map config. " +
              "(index : length) (" + districtIndex + " : " + mapConfig.districts.length + ")");
        } else {
          MapConfig.DistrictConfig districtConfig = mapConfig.districts[selectedDistrict];
          moveToPosition[0] = districtConfig.position[0] + districtConfig.cameraCenterPosition[0];
          moveToPosition[2] = districtConfig.position[2] + districtConfig.cameraCenterPosition[1];
          setZoomedIn(true);
          // Clamping after setZoomedIn(true) holds the target inside the selected district's turf
          // box rather than the whole-map bounds; the loop tick is only posted, so this clamp runs
          // first.
          checkMoveToPosition();
        }
      } else {
        // Deselecting zooms back out, and the clamp then uses the whole-map bounds.
        setZoomedIn(false);
        checkMoveToPosition();

      }
    }
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  public void setFinishedConstraintsRunnable(Runnable finishedConstraintsRunnable) {
    this.finishedConstraintsRunnable = finishedConstraintsRunnable;
  }

  public float getZoomPercentage() {
    // Maps zoom linearly to 0 at the minimum distance and 1 at the maximum; with minimum 1 and
    // maximum 3, zoom 2 gives 0.5.
    float diff = mapConfig.cameraDistanceMaximum - mapConfig.cameraDistanceMinimum;
    float dist = zoom - mapConfig.cameraDistanceMinimum;
    float ep = 0.01f;
    dist /= diff;
    //cap the zoom so the ending doesn't get stuck
    if (dist > 1 - ep) {
      dist = 1;
    } else if (dist < ep) {
      dist = 0;
    }
    return dist;
  }

  public void lockUserInputs(boolean lock) {
    userInputsLocked = lock;
  }

  public void lockZoom(boolean lock) {
    zoomLocked = lock;
  }

  public boolean canZoom() {
    return !zoomLocked;
  }

  public boolean isZoomedIn() {
    return isZoomedIn;
  }

  public void setZoomedIn(boolean isZoomedIn) {
    // Setting elasticFlag makes the loop run at least one tick toward the new zoom target.
    this.isZoomedIn = isZoomedIn;
    elasticFlag = true;
    startElasticAnimation();
  }

  /**
   * Makes the smooth-move target equal the current center, so the elastic loop stops pulling the
   * camera elsewhere.
   */
  public void resetMoveTowardsPosition() {
    moveToPosition[0] = centerPosition[0];
    moveToPosition[1] = centerPosition[1];
    moveToPosition[2] = centerPosition[2];
    checkMoveToPosition();
  }

  public void setMap(MapConfig mapConfig) {
    if (mapConfig == null) {
      throw new IllegalArgumentException("Map config cannot be null!");
    }

    // With the flag cleared, a tick that is already posted does nothing and does not repost.
    elasticFlag = false;
    zoom = 1.0f;
    this.mapConfig = mapConfig;

    // Set the center position
    if (mapConfig.cameraCenterPosition != null) {
      // Any other length is logged and the previous center is kept.
      if (mapConfig.cameraCenterPosition.length == 3) {
        centerPosition[0] = mapConfig.cameraCenterPosition[0];
        centerPosition[1] = mapConfig.cameraCenterPosition[1];
        centerPosition[2] = mapConfig.cameraCenterPosition[2];
      } else {
        Log.e(TAG, String
            .format("Incorrect setting for cameraCenterPosition in map config: %s", mapConfig.name));
      }
    }
    // A new map always starts fully zoomed out.
    zoom = mapConfig.cameraDistanceMaximum;

    resetMoveTowardsPosition();
    resetRequestedPosition();
    calculateViewMatrix();
  }

  private void resetRequestedPosition() {
    requestedZoom = zoom;
    requestedPosition[0] = centerPosition[0];
    requestedPosition[1] = centerPosition[1];
    requestedPosition[2] = centerPosition[2];
  }

  public float[] getEyePosition() {
    return eyePosition;
  }

  private void calculateViewMatrix() {
    // TODO this eyePosition srsly needs to be cleaned up

    // apply offset and zoom to eye position
    eyePosition[0] =
        centerPosition[0] + (1 - getZoomPercentage()) * mapConfig.cameraEyeOffset[0];
    // Height grows with zoom while the x/z offset shrinks to zero at the maximum distance; with
    // offset {0, 0.32, 0.48}, zoom 3 puts the eye 0.96 above the center with no z offset, and zoom
    // 1 puts it 0.32 up and 0.48 back.
    eyePosition[1] = centerPosition[1] + zoom * mapConfig.cameraEyeOffset[1];
    eyePosition[2] = centerPosition[2]
        + (1 - getZoomPercentage()) * mapConfig.cameraEyeOffset[2];

    Matrix.setLookAtM(viewMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], //eye
        centerPosition[0], centerPosition[1], centerPosition[2], //center
        0.0f, 0.5f, -0.5f); // up - need to rotate the phone 'up' vector to match our z coord

    // Every scroll, scale and elastic tick ends here, so each one triggers onCameraChange.
    informListeners();
  }

  /**
   * Gives the depth of position along the view direction by projecting both the eye and the point
   * onto the unit vector from eye to center and taking the absolute difference; returns -1 when
   * eye and center coincide.
   */
  public float distanceToCamera(float[] position) {
    float[] eyeVector = new float[3];
    eyeVector[0] = centerPosition[0] - eyePosition[0];
    eyeVector[1] = centerPosition[1] - eyePosition[1];
    eyeVector[2] = centerPosition[2] - eyePosition[2];

    float eyeLength = Matrix.length(eyeVector[0], eyeVector[1], eyeVector[2]);
    float distance = -1;
    if (eyeLength > 0) { // div-by-0 safety
      // normalize
      eyeVector[0] /= eyeLength;
      eyeVector[1] /= eyeLength;
      eyeVector[2] /= eyeLength;

      // project the eye position onto the view direction
      float scalarEye = eyePosition[0] * eyeVector[0] + eyePosition[1] * eyeVector[1]
          + eyePosition[2] * eyeVector[2];

      float scalarPosition =
          position[0] * eyeVector[0] + position[1] * eyeVector[1] + position[2] * eyeVector[2];
      distance = Math.abs(scalarEye - scalarPosition);
    }

    return distance;
  }

  protected boolean elasticFlag = false;

  // pulls val towards threshold while the difference is outside the tolerance
  private float calculateElasticConstraint(float threshold, float val, float maxDiff) {
    // Within 5% of maxDiff the value is returned unchanged; beyond that the gap shrinks to a
    // quarter and the loop is kept alive. With tolerance 0.015 and threshold 1, zoom 1.5 goes
    // 1.125, 1.03125, 1.0078 and then stops.
    float retval = val;
    float diff = val - threshold;
    if (Math.abs(diff) > Math.abs(maxDiff * 0.05)) {
      // small movements are not enough to cause an elastic,
      // need to use a distance check instead
      elasticFlag = true;
      diff *= 1d / 4;
      retval = threshold + diff;
    }
    return retval;
  }

  protected Runnable elasticRunnable = new Runnable() {
    @Override public void run() {
      performElasticConstraint();
      // The loop reposts only while the tick left elasticFlag set; otherwise it ends until
      // startElasticAnimation posts it again.
      if (elasticFlag) {
        elasticHandler.postDelayed(this, 33); // 33 ms ~ 30Hz
      }
    }
  };

  private void performElasticConstraint() {
    // While scaling or with zoom locked the flag stays set, so the runnable keeps polling every 33
    // ms without moving the camera.
    if (!elasticFlag || isScaling || zoomLocked) {
      return;
    }

    // Cleared first; each step below that still has work sets it again, so the loop ends only once
    // every step has settled.
    elasticFlag = false;

    if (isZoomedIn) {
      // The tolerance here is 5% of 30% of the target distance, 0.015 for a minimum of 1.
      if (zoom != mapConfig.cameraDistanceMinimum) {
        zoom = calculateElasticConstraint(mapConfig.cameraDistanceMinimum, zoom,
          mapConfig.cameraDistanceMinimum * 0.3f);
      }
    } else {
      if (zoom != mapConfig.cameraDistanceMaximum) {
        zoom = calculateElasticConstraint(mapConfig.cameraDistanceMaximum, zoom,
          mapConfig.cameraDistanceMaximum * 0.3f);
      }
    }

    moveDiff[0] = moveToPosition[0] - centerPosition[0];
    moveDiff[1] = moveToPosition[1] - centerPosition[1];
    moveDiff[2] = moveToPosition[2] - centerPosition[2];

    float moveDiffCutoff = 0.01f;
    // Each tick closes half of the remaining gap until every axis is within 0.01; a gap of 1.0
    // stops moving after seven ticks.
    if (Math.abs(moveDiff[0]) > moveDiffCutoff || Math.abs(moveDiff[1]) > moveDiffCutoff
        || Math.abs(moveDiff[2]) > moveDiffCutoff) {
      elasticFlag = true;
      float cameraMovementSpeed = 0.5f;
      centerPosition[0] += moveDiff[0] * cameraMovementSpeed;
      centerPosition[1] += moveDiff[1] * cameraMovementSpeed;
      centerPosition[2] += moveDiff[2] * cameraMovementSpeed;
    }

    float[] bounds = getCameraBounds();
    float thresholdLeft = bounds[0];
    float thresholdTop = bounds[1];
    float thresholdRight = bounds[2];
    float thresholdBottom = bounds[3];

    // The center is then pulled back inside the bounds, a quarter of the overshoot remaining per
    // tick, until the overshoot is within 0.015.
    if (centerPosition[0] < thresholdLeft) {
      centerPosition[0] = calculateElasticConstraint(thresholdLeft, centerPosition[0], 0.3f);
    } else if (centerPosition[0] > thresholdRight) {
      centerPosition[0] = calculateElasticConstraint(thresholdRight, centerPosition[0], 0.3f);
    }

    if (centerPosition[2] < thresholdTop) {
      centerPosition[2] = calculateElasticConstraint(thresholdTop, centerPosition[2], 0.3f);
    } else if (centerPosition[2] > thresholdBottom) {
      centerPosition[2] = calculateElasticConstraint(thresholdBottom, centerPosition[2], 0.3f);
    }

    // Requested values follow the animated camera, so a gesture that starts during the animation
    // continues from where the camera is.
    resetRequestedPosition();
    calculateViewMatrix();

    // The runnable is posted on the first settled tick and then cleared, so each registration runs
    // at most once.
    if (!elasticFlag && finishedConstraintsRunnable != null) {
      // inject the finishedConstraintsRunnable into the UI loop, using the main handler
      handler.post(finishedConstraintsRunnable);
      finishedConstraintsRunnable = null;
    }
  }

  /**
   * Inside [lo, hi] the value passes through; outside, the result is the threshold plus at most
   * factor in the direction of the excess, following tanh of the excess over 0.8. With right bound
   * 4.5 and factor 0.2, a request of 5.3 gives 4.5 + tanh(1) * 0.2 ≈ 4.652.
   */
  private float softConstrainValue(float value, float loThreshold, float hiThreshold,
      float factor) {
    float retval = value;
    if (value < loThreshold) {
      retval = loThreshold - (float) Math.tanh((value - loThreshold) / -0.8f) * factor;
      elasticFlag = true;
    } else if (value > hiThreshold) {
      retval = hiThreshold + (float) Math.tanh((value - hiThreshold) / 0.8f) * factor;
      elasticFlag = true;
    }

    return retval;
  }

  private void startElasticAnimation() {
    if (elasticFlag) {
      // Removing before posting keeps a single chain of elasticRunnable on the handler.
      elasticHandler.removeCallbacks(elasticRunnable);
      elasticHandler.post(elasticRunnable);
    }
  }

  public void setScrolling(boolean isScrolling) {
    this.isScrolling = isScrolling;

    // Releasing a scroll starts the spring-back only if elasticFlag is already set, for example
    // because the scroll went past a bound.
    if (!isScrolling) {
      startElasticAnimation();
    }
  }

  public boolean setScaling(boolean isScaling) {
    boolean hitMinimum = false;
    this.isScaling = isScaling;

    if (!isScaling) {
      startElasticAnimation();

      isChangingZoom = false;
      // Ending a pinch while zoomed in with the distance above the minimum switches to zoomed out,
      // and the returned true tells the caller about that switch.
      if (isZoomedIn && zoom > mapConfig.cameraDistanceMinimum) {
        setZoomedIn(false);
        hitMinimum = true;
      }
    }

    return hitMinimum;
  }

  public void smoothScrollToMapCoords(float mapX, float mapY) {
    moveToPosition[0] = mapX;
    moveToPosition[2] = mapY;
    checkMoveToPosition();

    elasticFlag = true;
    startElasticAnimation();
  }

  public void smoothScroll(float deltaX, float deltaY) {
    // Offsets add to the pending target rather than the current center, so repeated calls during
    // an animation add up; at zoom 3, 500 pixels move one map unit.
    float mapX = moveToPosition[0] + zoom * deltaX / 1500.0f;
    float mapY = moveToPosition[2] + zoom * deltaY / 1500.0f;
    smoothScrollToMapCoords(mapX, mapY);
  }

  /**
   * Hard clamp of the target's x and z, unlike the tanh softening used while a finger is down.
   */
  private void checkMoveToPosition() {
    float[] bounds = getCameraBounds();
    float thresholdLeft = bounds[0];
    float thresholdTop = bounds[1];
    float thresholdRight = bounds[2];
    float thresholdBottom = bounds[3];

    if (moveToPosition[0] < thresholdLeft) {
      moveToPosition[0] = thresholdLeft;
    } else if (moveToPosition[0] > thresholdRight) {
      moveToPosition[0] = thresholdRight;
    }

    if (moveToPosition[2] < thresholdTop) {
      moveToPosition[2] = thresholdTop;
    } else if (moveToPosition[2] > thresholdBottom) {
      moveToPosition[2] = thresholdBottom;
    }
  }

  public void addTurfs(List<TurfState> turfs) {
    synchronized (turfLocationIds) {
      // Rebuilds from scratch: districts missing from the new list lose their ids, and duplicate
      // position ids within a district are kept.
      turfLocationIds.clear();
      for (TurfState turf : turfs) {
        if (turfLocationIds.indexOfKey(turf.districtId) < 0) {
          turfLocationIds.put(turf.districtId, new ArrayList<Integer>());
        }
        ArrayList<Integer> posIds = turfLocationIds.get(turf.districtId);
        posIds.add(turf.positionId);
      }
    }
  }

  /**
   * Returns {left, top, right, bottom} in map x and z.
   */
  private float[] getCameraBounds() {
    float thresholdLeft;
    float thresholdTop;
    float thresholdRight;
    float thresholdBottom;

    synchronized (turfLocationIds) {
      if (!isZoomedIn || selectedDistrict == -1) {
        thresholdLeft = mapConfig.cameraThresholdLeft;
        thresholdTop = mapConfig.cameraThresholdTop;
        // With default insets and tileNumX 5, x runs from 0.5 to 4.5.
        thresholdRight = mapConfig.tileNumX - mapConfig.cameraThresholdRight;
        thresholdBottom = mapConfig.tileNumY - mapConfig.cameraThresholdBottom;
      } else {
        MapConfig.DistrictConfig districtConfig = mapConfig.districts[selectedDistrict];
        float padding = 0.2f;

        // TODO avoid dynamic object creation here
        float[] bounds = new float[] { 99, 99, -1, -1 };
        if (turfLocationIds.indexOfKey(selectedDistrict) >= 0) {
          ArrayList<Integer> posIds = turfLocationIds.get(selectedDistrict);
          for (int i = 0; i < posIds.size(); ++i) {
            // Position ids past the end of turfPositions, or a district with no turfPositions, are
            // skipped.
            float[] turfPos = districtConfig.turfPositions != null
                && posIds.get(i) < districtConfig.turfPositions.length
                ? districtConfig.turfPositions[posIds.get(i)] : null;
            if (turfPos != null) {
              // find the minimum & maximum positions in the district
              for (int b = 0; b < 4; b++) {
                // b 0 and 1 take the minimum turf x and y, b 2 and 3 the maximum x and y; turfs at
                // (1, 2) and (3, 1) give {1, 1, 3, 2}, which padding widens to {0.8, 0.8, 3.2,
                // 2.2}.
                if (b < 2 && turfPos[b % 2] < bounds[b]) {
                  bounds[b] = turfPos[b % 2];
                } else if (b >= 2 && turfPos[b % 2] > bounds[b]) {
                  bounds[b] = turfPos[b % 2];
                }
              }
            }
          }
        }

        // apply padding
        bounds[0] -= padding;
        bounds[3] += padding;
        bounds[1] -= padding;
        bounds[2] += padding;
        thresholdLeft = bounds[0];
        thresholdTop = bounds[1];
        thresholdRight = bounds[2];
        thresholdBottom = bounds[3];
      }

      return new float[] { thresholdLeft, thresholdTop, thresholdRight, thresholdBottom };
    }
  }

  public void scrollToMapCoords(float mapX, float mapY) {
    requestedPosition[0] = mapX;
    requestedPosition[2] = mapY;

    float[] bounds = getCameraBounds();
    float thresholdLeft = bounds[0];
    float thresholdTop = bounds[1];
    float thresholdRight = bounds[2];
    float thresholdBottom = bounds[3];

    // However far the request goes, the softening keeps the visible center within 0.2 of each
    // bound.
    centerPosition[0] = softConstrainValue(requestedPosition[0], thresholdLeft, thresholdRight, 0.2f);
    centerPosition[2] = softConstrainValue(requestedPosition[2], thresholdTop, thresholdBottom, 0.2f);

    float deltaX = requestedPosition[0] - centerPosition[0];
    float deltaY = requestedPosition[2] - centerPosition[2];
    double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    if (distance > 0.5) {
      isHardConstrained = true;
    } else {
      isHardConstrained = false;
    }

    // Cancels any smooth move so that the elastic loop does not drag the camera away from the
    // finger.
    resetMoveTowardsPosition();
    calculateViewMatrix();
  }

  public void scroll(float deltaX, float deltaY) {
    if (userInputsLocked) {
      return;
    }

    // Built on requestedPosition, not the softened center, so scrolling back from past a bound
    // first has to undo the overshoot that has built up.
    float mapX = requestedPosition[0] + zoom * deltaX / 1500.0f;
    float mapY = requestedPosition[2] + zoom * deltaY / 1500.0f;
    scrollToMapCoords(mapX, mapY);
  }

  public boolean isHardConstrained() {
    return isHardConstrained;
  }

  public void scale(float factor) {
    if (userInputsLocked || zoomLocked) {
      return;
    }

    // A pinch factor above 1 shrinks the camera distance, which zooms in.
    requestedZoom /= factor;

    float factorMax = mapConfig.cameraDistanceMaximum - mapConfig.cameraDistanceMinimum;
    if (isZoomedIn) {
      // Both thresholds equal the minimum, so a request below it is clamped and a request above it
      // stretches toward at most the maximum; with minimum 1 and maximum 3, a request of 1.8 gives
      // 1 + tanh(1) * 2 ≈ 2.52.
      zoom =
          softConstrainValue(requestedZoom, mapConfig.cameraDistanceMinimum, mapConfig.cameraDistanceMinimum,
              factorMax);
      if (zoom < mapConfig.cameraDistanceMinimum) {
        zoom = mapConfig.cameraDistanceMinimum;
      }
    } else {
      // When zoomed out, zoom never drops below the maximum and can stretch past it by up to max −
      // min.
      zoom =
          softConstrainValue(requestedZoom, mapConfig.cameraDistanceMaximum, mapConfig.cameraDistanceMaximum,
              factorMax);
      if (zoom < mapConfig.cameraDistanceMaximum) {
        zoom = mapConfig.cameraDistanceMaximum;
      }
    }

    calculateViewMatrix();
  }

  public float[] getViewMatrix() {
    return viewMatrix;
  }

  public float getMapScale() {
    // Inverse of the camera distance, so zoom 3 gives about 0.333.
    return 1.0f / zoom;
  }

  public float getCameraDotProduct() {
    // Z component of the unit vector from center to eye: with the default offset it is 0.48 /
    // 0.577 ≈ 0.83 at the minimum distance and 0 at the maximum; if eye and center coincide the
    // division gives NaN.
    float[] eyeVector = new float[] { eyePosition[0] - centerPosition[0],
        eyePosition[1] - centerPosition[1], eyePosition[2] - centerPosition[2] };
    float eyeVectorLength = Matrix.length(eyeVector[0], eyeVector[1], eyeVector[2]);
    return (eyeVector[2] / eyeVectorLength);
  }

  // inform listener that the camera has changed
  private void informListeners() {
    // Cleared soft references are skipped here; only removeListener drops them.
    for (SoftReference<iCameraListener> listener : listeners) {
      iCameraListener cameraListener = listener.get();
      if (cameraListener != null) {
        cameraListener.onCameraChange();
      }
    }
  }

  public void registerListener(iCameraListener l) {
    // A soft reference lets a listener be reclaimed without removal; registering the same listener
    // twice notifies it twice.
    listeners.add(new SoftReference<>(l));
  }

  public void removeListener(iCameraListener l) {
    Iterator<SoftReference<iCameraListener>> iter = listeners.iterator();
    while (iter.hasNext()) {
      SoftReference<iCameraListener> r = iter.next();
      // Drops every entry for l along with any references already cleared.
      if (r.get() == l || r.get() == null) {
        iter.remove();
      }
    }
  }
}
