/*
 * Overlays turf markers and district labels on a 3D map by projecting map-plane coordinates
 * through the map renderer's perspective transform into screen margins. Turfs enter through
 * addTurf or addTurfs, are kept by turf id, and can be held hidden per district until
 * unlockDistrict fades that district in or finishUnlockingDistricts reveals the rest at once.
 * Every child added here gets a ChildIdEntry in childDrawOrder; the sorted list drives both
 * getChildDrawingOrder and the custom dispatchDraw, which re-projects each child every frame.
 * Camera changes relayout labels and turfs, and touch interception claims a gesture from the
 * children once it moves past a slop distance. mapConfig, mapView and camera must be set before
 * labels or turfs are added, because those paths dereference them.
 */
package ata.stingray.widget.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import ata.apekit.util.ApeLog;
import ata.apekit.util.CallbackCreator;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.resources.DistrictState;
import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.TurfState;
import ata.stingray.core.resources.techtree.City;
import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.services.DateManager;
import ata.stingray.util.Callback;

import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TurfsView extends FrameLayout implements iCameraListener {
	@SuppressWarnings("unused")
	protected Bus bus;
	protected AccountStore accountStore;
	@SuppressWarnings("unused")
	protected MapCamera camera;
	@SuppressWarnings("unused")
	protected MapView mapView;
	@SuppressWarnings("unused")
	protected DateManager dateManager;
	@SuppressWarnings("unused")
	protected StingrayAssetManager stingrayAssetManager;
	@SuppressWarnings("unused")
	protected MapConfig mapConfig;
	@SuppressWarnings("unused")
	protected StingrayClient stingrayClient;
	@SuppressWarnings("unused")
	protected CallbackCreator cbCreator;

	/**
	 * Keyed by TurfState.id; ensureTurf treats a null value the same as a missing key.
	 */
	protected ConcurrentMap<Integer, TurfContainerView> turfs = new ConcurrentHashMap<Integer, TurfContainerView>();
	/**
	 * District id to the turfs that ensureTurf hid. A district's entry is removed when its unlock
	 * animation ends, and finishUnlockingDistricts clears every entry.
	 */
	protected SparseArray<List<TurfContainerView>> hiddenTurfs = new SparseArray<List<TurfContainerView>>();
	/**
	 * One entry per child added by this class, holding the index indexOfChild gave right after
	 * addView; both getChildDrawingOrder and dispatchDraw read children back through these
	 * indexes.
	 */
	protected ArrayList<ChildIdEntry> childDrawOrder = new ArrayList<ChildIdEntry>();
	/**
	 * Stays null until initializeDistrictLabels runs; position in the list equals the district id,
	 * because labels are added in mapConfig.districts order.
	 */
	protected ArrayList<DistrictLabel> districtLabels = null;

	private static final String TAG = TurfsView.class.getCanonicalName();
	private static final int TURF_LAYER = 0;
	private static final int LABEL_LAYER = 1;

	private static final int INVALID_POINTER = -1;

	private int activePointerId = INVALID_POINTER;
	/**
	 * Pixel distance, measured straight-line from the ACTION_DOWN point, that a move must exceed
	 * before this view claims the gesture as a drag.
	 */
	private int touchSlop = 20;
	private boolean isBeingDragged;
	private int lastMotionY = 0, lastMotionX = 0;

	/**
	 * Sort key for drawing: a child index plus its layer and its map depth.
	 */
	private class ChildIdEntry implements Comparable<ChildIdEntry> {
		private int childId;
		private float locationY;
		private int layer;

		public ChildIdEntry(int childId, float locationY, int layer) {
			this.childId = childId;
			this.locationY = locationY;
			this.layer = layer;
		}

		public ChildIdEntry(int childId, float locationY) {
			this(childId, locationY, 0);
		}

		public int getLayer() {
			return layer;
		}

		public float getLocationY() {
			return locationY;
		}

		public int getChildId() {
			return childId;
		}

		@Override
		public int compareTo(ChildIdEntry another) {
			return (int) Math
					.signum(layer - another.getLayer() != 0 ? another
							.getLayer() - layer : this.locationY
							- another.getLocationY());
		}
	}

	public TurfsView(Context context) {
		super(context);
		setup(null);
	}

	public TurfsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(attrs);
	}

	public TurfsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(attrs);
	}

	protected void setup(AttributeSet attrs) {
		// Without this, Android never consults getChildDrawingOrder.
		setChildrenDrawingOrderEnabled(true);
		isBeingDragged = false;
	}

	public void setBus(Bus bus) {
		this.bus = bus;
	}

	public void setAccountStore(AccountStore store) {
		this.accountStore = store;
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
	}

	public void setDateManager(DateManager dateManager) {
		this.dateManager = dateManager;
	}

	public void setMapCamera(MapCamera camera) {
		this.camera = camera;
	}

	public void setStingrayAssetManager(
			StingrayAssetManager stingrayAssetManager) {
		this.stingrayAssetManager = stingrayAssetManager;
	}

	public void setMapConfig(MapConfig mapConfig) {
		this.mapConfig = mapConfig;
	}

	/**
	 * Runs only once; a later call logs and returns. For each index i of mapConfig.districts it
	 * creates a label, takes its name from techTreeDistricts.get(i), and registers a LABEL_LAYER
	 * draw entry with depth config.position[2]. techTreeDistricts therefore needs an entry for
	 * every config index.
	 */
	public void initializeDistrictLabels(
			Map<Integer, City.District> techTreeDistricts) {

		ApeLog.log(getClass().getName() + " Initializing district labels");

		if (districtLabels == null) {
			districtLabels = new ArrayList<DistrictLabel>();
			for (int i = 0; i < mapConfig.districts.length; i++) {
				MapConfig.DistrictConfig config = mapConfig.districts[i];

				DistrictLabel newLabel = new DistrictLabel(getContext());
				newLabel.districtId = i;
				newLabel.setDistrictConfig(config);
				newLabel.setDistrictName(techTreeDistricts.get(i).name);
				addView(newLabel);
				childDrawOrder.add(new ChildIdEntry(indexOfChild(newLabel),
						config.position[2], LABEL_LAYER));
				districtLabels.add(newLabel);
			}
		} else {
			ApeLog.log(getClass().getName() + " District labels are not null");
		}
	}

	/**
	 * Keys come back in SparseArray order, which is ascending district id.
	 */
	public List<Integer> getDistrictsWithHiddenTurfs() {
		List<Integer> districtIds = new ArrayList<Integer>();

		for (int i = 0; i < hiddenTurfs.size(); i++) {
			districtIds.add(hiddenTurfs.keyAt(i));
		}

		return districtIds;
	}

	/**
	 * Labels whose district id is in the collection are unlocked and every other label is locked,
	 * so the collection has to list all unlocked districts, not just newly unlocked ones.
	 */
	protected void updateLabels(Collection<Integer> unlockedDistricts) {
		if (districtLabels != null) {
			for (DistrictLabel districtLabel : districtLabels) {
				if (unlockedDistricts.contains(districtLabel.districtId)) {
					districtLabel.setLocked(false);
				} else {
					districtLabel.setLocked(true);
				}

				invalidate();
			}
		}
	}

	public void onPause() {
		// Null values are skipped here and in onResume, matching how ensureTurf treats them.
		for (TurfContainerView container : turfs.values()) {
			if (container != null) {
				container.recycle();
			}
		}
	}

	public void onResume() {
		for (TurfContainerView container : turfs.values()) {
			if (container != null) {
				container.ensureResources();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the gesture away from the child views.
		final int action = ev.getAction();

		// Once a drag has started, every further move is claimed at once, without the slop check
		// below.
		if ((action == MotionEvent.ACTION_MOVE) && (isBeingDragged)) {
			return true;
		}

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE: {
			final int activePointerId = this.activePointerId;
			if (activePointerId == INVALID_POINTER) {
				break;
			}

			final int pointerIndex = ev.findPointerIndex(activePointerId);
			if (pointerIndex == -1) {
				Log.e(TAG, "Invalid pointerId=" + activePointerId
						+ " in onInterceptTouchEvent");
				break;
			}

			// lastMotionX and lastMotionY are only set on ACTION_DOWN, so distance is measured
			// from the starting point. Example: dx 15, dy 15 gives sqrt(450) = 21 > 20, which
			// starts a drag; dx 12, dy 12 gives 16, which does not.
			final int y = (int) ev.getY(pointerIndex);
			final int yDiff = Math.abs(y - lastMotionY);
			final int x = (int) ev.getX(pointerIndex);
			final int xDiff = Math.abs(x - lastMotionX);
			final int diff = (int) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));

			if (diff > touchSlop) {
				isBeingDragged = true;
				final ViewParent parent = getParent();
				if (parent != null) {
					// Keeps an enclosing scroller from taking the drag away from this view.
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			// Only pointer 0 is tracked, taken from the down event.
			final int initialMotionY = (int) ev.getY();
			final int initialMotionX = (int) ev.getX();

			lastMotionY = initialMotionY;
			lastMotionX = initialMotionX;
			activePointerId = ev.getPointerId(0);
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// At exactly zero zoom, onScrollStopped clears isBeingDragged first, so the return
			// below is false and the release reaches the children. When zoomed in, the drag state
			// stays set until onScrollStopped is called.
			if (camera.getZoomPercentage() == 0) {
				onScrollStopped();
			} else {
				// While zoomed in, keep the UP/CANCEL from the children
				return true;
			}
			return isBeingDragged;
		}

		return isBeingDragged;
	}

	/**
	 * Resets drag tracking so the next gesture starts clean; the touch handler calls it at zero
	 * zoom.
	 */
	public void onScrollStopped() {
		isBeingDragged = false;
		activePointerId = INVALID_POINTER;
	}

	@Override
	public boolean shouldDelayChildPressedState() {
		return true;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		return childDrawOrder.get(i).getChildId();
	}

	/**
	 * districtId is used directly as a list index, which holds because labels were added in
	 * district order.
	 */
	public void fadeOutDistrictLabel(int districtId) {
		ObjectAnimator.ofFloat(districtLabels.get(districtId), "alpha",
				new float[] { 1, 0 }).setDuration(425).start();
	}

	public void lockDistrict(int districtId) {
		// -1 stands for no district and is ignored.
		if (districtId != -1) {
			districtLabels.get(districtId).setLocked(true);
		}
	}

	/**
	 * Plays three kinds of 425 ms animations together: the label fades in, each hidden turf of the
	 * district is made visible and faded in, and the renderer's district darkenOverride runs from
	 * 0 to 1. hiddenTurfs must hold an entry for districtId. cb.success runs only when the whole
	 * set ends.
	 */
	public void unlockDistrict(final int districtId, final Callback cb) {
		AnimatorSet districtUnlockSet = new AnimatorSet();
		List<Animator> fadeIn = new LinkedList<Animator>();

		DistrictLabel districtLabel = districtLabels.get(districtId);
		districtLabel.setLocked(false);
		fadeIn.add(ObjectAnimator.ofFloat(districtLabel, "alpha", new float[] {
				0, 1 }).setDuration(425));

		List<TurfContainerView> districtTurfs = hiddenTurfs.get(districtId);
		for (TurfContainerView hiddenTurf : districtTurfs) {
			// ensureTurf hid these with GONE and alpha 0, so visibility must be restored before
			// the fade can be seen.
			hiddenTurf.setVisibility(VISIBLE);
			fadeIn.add(ObjectAnimator.ofFloat(hiddenTurf, "alpha", new float[] {
					0, 1 }).setDuration(425));
		}

		fadeIn.add(ObjectAnimator.ofFloat(mapView.getMapRenderer().getDistrict(
				districtId), "darkenOverride", new float[] { 0, 1 })
				.setDuration(425));

		districtUnlockSet.playTogether(fadeIn);
		districtUnlockSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Until the animation ends, the district is still reported by
				// getDistrictsWithHiddenTurfs.
				hiddenTurfs.remove(districtId);
				cb.success();
			}
		});
		districtUnlockSet.start();
	}

	/**
	 * Shows every remaining hidden turf at full alpha and unlocks and shows its district's label,
	 * then clears all hidden entries.
	 */
	public void finishUnlockingDistricts() {
		// Unlock the remaining districts at once, without animation
		for (int i = 0; i < hiddenTurfs.size(); i++) {
			List<TurfContainerView> turfs = hiddenTurfs.valueAt(i);
			for (TurfContainerView view : turfs) {
				view.setAlpha(1.0f);
				view.setVisibility(View.VISIBLE);
			}

			DistrictLabel districtLabel = districtLabels.get(hiddenTurfs
					.keyAt(i));
			districtLabel.setLocked(false);
			districtLabel.setVisibility(View.VISIBLE);
		}

		hiddenTurfs.clear();
	}

	/**
	 * Uses the turf's configured map position; when the district has no positions, or positionId
	 * is past the end, the turf is placed at map origin (0, 0).
	 */
	private float[] calculateViewVector(TurfState turf) {
		float[] position;
		MapConfig.DistrictConfig config = mapConfig.districts[turf.districtId];
		if (config.turfPositions != null
				&& turf.positionId < config.turfPositions.length) {
			position = config.turfPositions[turf.positionId];
		} else {
			position = new float[2];
			position[0] = 0;
			position[1] = 0;
		}

		return calculateViewVector(position);
	}

	/**
	 * Builds the homogeneous point (x, 0, z, 1) on the map plane y = 0 and projects it. Returns
	 * null when mapView is missing, and callers skip the child in that case.
	 */
	private float[] calculateViewVector(float position[]) {
		float[] turfVec = new float[4];
		turfVec[0] = position[0];
		turfVec[1] = 0f;
		turfVec[2] = position[1];
		turfVec[3] = 1f;

		float[] viewVec = null;
		if (mapView == null) {
			Log.e(TAG, "ERROR: Missing map view object.");
		} else {
			viewVec = mapView.getMapRenderer().applyPerspectiveTransform(turfVec);
		}

		return viewVec;
	}

	/**
	 * When the projected depth z/w falls outside [-1, 1], the turf is set INVISIBLE and keeps its
	 * previous scale. Otherwise scale is 0.5 / distance to the camera (distance 2 gives 0.25) and
	 * the angle factor is the camera dot product minus 0.3. The layout size reads the scaled size,
	 * so the scale must be set first.
	 */
	private LayoutParams calculateTurfContainerLayoutParams(float[] viewVec, TurfContainerView turfsViewContainer) {
		int frameWidth = getWidth(), frameHeight = getHeight();

		if ( viewVec[2] / viewVec[3] > 1f || viewVec[2] / viewVec[3] < -1f ) {
			turfsViewContainer.setVisibility(View.INVISIBLE);
		} else {
			TurfState turf = turfsViewContainer.turf;
			MapConfig.DistrictConfig config = mapConfig.districts[turf.districtId];
			float mapPosX = 0f, mapPosZ = 0f;
			if (config.turfPositions != null
					&& turf.positionId < config.turfPositions.length) {
				mapPosX = config.turfPositions[turf.positionId][0];
				mapPosZ = config.turfPositions[turf.positionId][1];
			}

			// Update turf scale and color tint based on position on screen
			float distance = camera
					.distanceToCamera(new float[] { mapPosX, 0, mapPosZ });
			
			float scale = 0.5f / distance;
			turfsViewContainer.setScale(scale);
			
			float cameraAngle = camera.getCameraDotProduct() - 0.3f;

			turfsViewContainer.setCameraAngleFactor(cameraAngle);
			
			turfsViewContainer.setVisibility(View.VISIBLE);
		}

		LayoutParams lp = new FrameLayout.LayoutParams(
				turfsViewContainer.getScaledWidth(),
				turfsViewContainer.getScaledHeight());
		// Maps x/w from [-1, 1] to [0, width]: on a 1080 px frame, x/w = 0 gives 540, less the
		// container's scaled horizontal offset.
		lp.leftMargin = (int) (((viewVec[0] / viewVec[3]) + 1) / 2f
				* frameWidth - turfsViewContainer.getScaledOffsetHorizontal());
		// y is flipped because screen y grows downward: y/w = 1 gives 0 (top) and y/w = -1 gives
		// the full frame height.
		lp.topMargin = (int) (((viewVec[1] / viewVec[3]) - 1) / -2f
				* frameHeight - turfsViewContainer.getScaledOffsetVertical());
		lp.gravity = Gravity.TOP | Gravity.LEFT;

		return lp;
	}

	/**
	 * Same projection-to-margin mapping as for turfs, but with no offset, so the label's top-left
	 * corner sits on the projected point.
	 */
	private LayoutParams calculateDistrictLabelLayoutParams(float[] viewVec,
			DistrictLabel label) {
		int frameWidth = getWidth(), frameHeight = getHeight();

		LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int) (((viewVec[0] / viewVec[3]) + 1) / 2f
				* frameWidth);
		lp.topMargin = (int) (((viewVec[1] / viewVec[3]) - 1) / -2f
				* frameHeight);
		lp.gravity = Gravity.TOP | Gravity.LEFT;

		return lp;
	}

	@SuppressWarnings("unused")
	private int getDashboardOffset(float xPos) {
		DisplayMetrics metrics = getContext().getResources()
				.getDisplayMetrics();
		float dpi = metrics.densityDpi / 320f;
		float xPosDp = xPos / dpi;
		float screenWidthDp = getWidth() / dpi;
		float resultDp = 0;

		if (xPosDp <= 128) {
			resultDp = (float) (73 * Math.log10(11 - 10f * xPosDp / 128f));
		}

		if (xPosDp >= screenWidthDp - 205) {
			resultDp = (float) (86 * Math.log10(10f * (xPosDp - screenWidthDp
					+ 205)
					/ 205f + 1));
		}

		return (int) (resultDp * dpi);
	}

	/**
	 * An existing container is only updated and the call returns false, so callers re-sort only
	 * when a container was created. A new container is a boss view for PVE_BOSS turfs, gets the
	 * same collaborators as this view, and is stored by id. It is only added as a child, with a
	 * TURF_LAYER draw entry, when projection succeeds. The map z position serves as depth, so
	 * turfs farther down the map draw later.
	 */
	protected boolean ensureTurf(TurfState turf, boolean hide) {
		boolean changed = false;
		TurfContainerView turfViewContainer;

		if (turfs.containsKey(turf.id) && turfs.get(turf.id) != null) {
			turfViewContainer = turfs.get(turf.id);
			turfViewContainer.update(turf);
		} else {
			if(turf.format == TurfType.Format.PVE_BOSS) {
				turfViewContainer = new TurfBossContainerView(getContext());
			} else {
				turfViewContainer = new TurfContainerView(getContext());
			}
			
			turfViewContainer.setStingrayAssetManager(stingrayAssetManager);
			turfViewContainer.setBus(bus);
			turfViewContainer.setAccountStore(accountStore);
			turfViewContainer.setDateManager(dateManager);
			turfViewContainer.setStingrayClient(stingrayClient);
			turfViewContainer.setCbCreator(cbCreator);
			turfViewContainer.setMapCamera(camera);
			turfViewContainer.setMapView(mapView);
			turfViewContainer.update(turf);

			turfs.put(turf.id, turfViewContainer);

			float[] viewVec = calculateViewVector(turf);
			if (viewVec != null) {
				LayoutParams lp = calculateTurfContainerLayoutParams(
						viewVec.clone(), turfViewContainer);
				addView(turfViewContainer, lp);

				MapConfig.DistrictConfig config = mapConfig.districts[turf.districtId];
				float mapPosZ = config.turfPositions != null
						&& turf.positionId < config.turfPositions.length
						? config.turfPositions[turf.positionId][1] : 0f;
				childDrawOrder.add(new ChildIdEntry(indexOfChild(turfViewContainer), mapPosZ, TURF_LAYER));
			}

			changed = true;
		}

		// Hiding also applies to existing turfs. Each hiding call appends the container to its
		// district's list without checking whether it is already there.
		if (hide) {
			turfViewContainer.setAlpha(0);
			turfViewContainer.setVisibility(View.GONE);
			addToHiddenTurfs(turfViewContainer);
		}

		return changed;
	}

	protected void sortTurfs() {
		// Sorts label and turf entries together, so labels stay grouped apart from turfs.
		Collections.sort(childDrawOrder);
	}

	public void addTurf(TurfState turf, boolean hide) {
		if (ensureTurf(turf, hide)) {
			sortTurfs();
		}
	}

	/**
	 * Sets the label's conquered/total counts and the renderer's district progress, then requests
	 * a render. An out-of-range district is logged with the label count instead of being thrown.
	 */
	public void addDistrict(int districtId, DistrictState districtState) {
		try {
			districtLabels.get(districtId).setOwnedTurfs(
					districtState.getNumTurfsConquered(),
					districtState.getNumTurfs());
			mapView.getMapRenderer().setDistrictProgress(districtId,
					districtState);
			mapView.requestRender();
		} catch (IndexOutOfBoundsException ex) {
			ApeLog.log(TAG
					+ String.format("DistrictLabelLength %d, DistrictId %d",
							districtLabels.size(), districtId));
			ApeLog.logException(ex);
		}
	}

	public void updateDistrictStatus(Collection<Integer> unlockedDistricts) {
		updateLabels(unlockedDistricts);
	}

	/**
	 * Re-sorts and invalidates once for the whole batch, and only when at least one turf was
	 * created. The return value tells the caller whether that happened.
	 */
	public boolean addTurfs(Collection<TurfState> turfs, boolean hide) {
		boolean changed = false;

		for (TurfState turf : turfs) {
			if (ensureTurf(turf, hide)) {
				changed = true;
			}
		}

		if (changed) {
			sortTurfs();
			invalidate();
		}

		return changed;
	}

	/**
	 * Lists are created lazily, the first time a district gets a hidden turf.
	 */
	private void addToHiddenTurfs(TurfContainerView turfContainerView) {
		int districtId = turfContainerView.turf.districtId;
		if (hiddenTurfs.get(districtId) == null) {
			hiddenTurfs.put(districtId, new ArrayList<TurfContainerView>());
		}

		hiddenTurfs.get(districtId).add(turfContainerView);
	}

	/**
	 * Scans the XML resource for the first start tag whose name equals className. The returned
	 * AttributeSet reads from the open parser, so the parser is closed only when nothing was found
	 * or parsing failed, and null is returned in those cases.
	 */
	public static AttributeSet getAttributeSet(Context context,
			String className, int resId) {
		AttributeSet attributes = null;
		XmlResourceParser p = context.getResources().getXml(resId);
		try {
			int eventType;
			do {
				eventType = p.next();
				if (eventType == XmlPullParser.START_TAG
						&& p.getName().equals(className)) {
					attributes = Xml.asAttributeSet(p);
					break;
				}
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (attributes == null) {
				p.close();
			}
		}
		return attributes;
	}

	public void setSelectedDistrict(int district) {
	}
	
	/**
	 * Looks the position up in the district the renderer has selected. A NullPointerException, for
	 * example from missing turfPositions, is logged instead of thrown.
	 */
	public void zoomToTurf(int positionId) {
		try {
			MapConfig.DistrictConfig config = mapConfig.districts[mapView.getMapRenderer().getSelectedDistrict()];
			float[] pos = config.turfPositions[positionId];
			
			camera.smoothScrollToMapCoords(pos[0], pos[1]);
		} catch(NullPointerException ex) {
			Log.e(TAG, "zoomToTurf NullPointerException, positionId: " + positionId);
		}
	}

	@Override
	public void onCameraChange() {
		// Update District Label positions
		for (int i = 0; i < districtLabels.size(); ++i) {
			DistrictLabel label = districtLabels.get(i);
			
			if(camera.getZoomPercentage() < 0.5) {
				label.setAlpha(0);
			} else {
				label.setAlpha(1);
			}
			
			MapConfig.DistrictConfig config = mapConfig.districts[i];
			float[] position = new float[2];
			position[0] = config.labelPosition[0];
			position[1] = config.labelPosition[1];

			float[] viewVec = calculateViewVector(position);
			if (viewVec != null) {
				LayoutParams lp = calculateDistrictLabelLayoutParams(viewVec, label);
				label.setLayoutParams(lp);
			}
		}

		// Go through turfs views, update the scale and ownership color based on
		// the camera location relative to the view.
		for (Integer turfId : turfs.keySet()) {
			TurfContainerView turfsViewContainer = turfs.get(turfId);
			if (turfsViewContainer != null) {
				TurfState turf = turfsViewContainer.turf;
				float[] viewVec = calculateViewVector(turf);

				if (viewVec != null) {
					LayoutParams lp = calculateTurfContainerLayoutParams(
							viewVec, turfsViewContainer);
					turfsViewContainer.setLayoutParams(lp);
					turfsViewContainer.onCameraChange();
				}
			}
		}

		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		for (ChildIdEntry entry : childDrawOrder) {
			View view = getChildAt(entry.childId);
			long drawingTime = getDrawingTime();

			int frameWidth = getWidth(), frameHeight = getHeight();

			switch (entry.getLayer()) {
			case TURF_LAYER:
				TurfContainerView container = (TurfContainerView) view;
				TurfState turf = container.turf;

				float[] viewVec = calculateViewVector(turf);
				if (viewVec != null) {
					float leftMargin = ((viewVec[0] / viewVec[3]) + 1) / 2f
							* frameWidth - container
								.getScaledOffsetHorizontal();
					float topMargin = ((viewVec[1] / viewVec[3]) - 1) / -2f
							* frameHeight - container
								.getScaledOffsetVertical();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container
							.getLayoutParams();

					// Save and restore keep each child's translation from carrying over to the
					// next child.
					canvas.save();
					canvas.translate(leftMargin - lp.leftMargin, topMargin
							- lp.topMargin);
					drawChild(canvas, view, drawingTime);
					canvas.restore();
				}

				break;
			case LABEL_LAYER:
				DistrictLabel districtLabel = (DistrictLabel) view;

				// labelPosition is passed straight in; only its first two elements are read as map
				// x and z.
				float[] districtVec = calculateViewVector(districtLabel.config.labelPosition);

				if (districtVec != null) {
					float leftMargin = ((districtVec[0] / districtVec[3]) + 1) / 2f * frameWidth;
					float topMargin = ((districtVec[1] / districtVec[3]) - 1) / -2f * frameHeight;
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) districtLabel
							.getLayoutParams();

					canvas.save();
					canvas.translate(leftMargin - lp.leftMargin, topMargin
							- lp.topMargin);
					drawChild(canvas, view, drawingTime);
					canvas.restore();
				}

				break;
			}
		}
	}
	
	/**
	 * Unknown or null turf ids are ignored silently; this variant and the next two forward to the
	 * container only when it exists.
	 */
	public void playTakeoverAnimation(final int turfId, final DriverShallow oldDriver, 
			final DriverShallow newDriver, final Callback callback) {
		TurfContainerView buttonRef;
		if (turfs.containsKey(turfId) && (buttonRef = turfs.get(turfId)) != null) {
			buttonRef.playTakeOverAnimation(oldDriver, newDriver, callback);
		}
	}
	
	public void setImageForTakeover(final int turfId, final DriverShallow oldDriver, final DriverShallow newDriver) {
		TurfContainerView buttonRef;
		if (turfs.containsKey(turfId) && (buttonRef = turfs.get(turfId)) != null) {
			buttonRef.setImageForTakeover(oldDriver, newDriver);
		}
	}
	
	public void playTakeoverAnimation(final int turfId, final DriverShallow oldDriver, 
			final DriverShallow newDriver) {
		TurfContainerView buttonRef;
		if (turfs.containsKey(turfId) && (buttonRef = turfs.get(turfId)) != null) {
			buttonRef.playTakeOverAnimation(oldDriver, newDriver);
		}
	}
	
	public void setCbCreator(CallbackCreator cbCreator) {
		this.cbCreator = cbCreator;
	}

	public void setStingrayClient(final StingrayClient stingrayClient) {
		this.stingrayClient = stingrayClient;
	}
}
