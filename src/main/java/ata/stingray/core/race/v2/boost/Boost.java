package ata.stingray.core.race.v2.boost;

import android.os.Handler;

import ata.stingray.core.resources.techtree.BoostType;

import com.squareup.otto.Bus;

public class Boost {
  public enum BoostState {
    INACTIVE,
    ACTIVE,
    BLOCKED
  }

  public BoostType type;
  public BoostState state;

  private float percentageFinished = 0.0f;

  private long startRaceTime;
  private long duration;
  private int finalSegmentId;
  private float boostQuality;

  private float qualityMultiplier;

  private BoostDurationType boostDurationType;

  private ata.stingray.core.race.v2.boost.Boost.OnDeactivateCallback onDeactivateCallback;

  /**
   * iid, timerHandle and bus are not stored. qualityMultiplier stays 0, making every multiplier 0,
   * until an activate overload that takes a quality is used.
   */
  public Boost(int iid, BoostType tmpType, Handler timerHandle, Bus bus) {
    type = tmpType;
    state = ata.stingray.core.race.v2.boost.Boost.BoostState.INACTIVE;
  }

  public float getPercentageFinished() {
    return percentageFinished;
  }

  /**
   * Each multiplier is the type's base value scaled by quality. For example, 1.5 * 0.8 gives 1.2.
   */
  public float getAccelerationMultiplier() {
    return type.accelerationMultiplier * qualityMultiplier;
  }

  public float getDecelerationMultiplier() {
    return type.decelerationMultiplier * qualityMultiplier;
  }

  public float getSkidpadMultiplier() {
    return type.skidpadMultiplier * qualityMultiplier;
  }

  public float getMaximumSpeedMultipler() {
    return type.topspeedMultiplier * qualityMultiplier;
  }

  /**
   * Updates the quality multiplier from the given quality, inverted for boosts with a
   * reverse quality dynamic.
   */
  private void updateQuality(float est) {
    // With a reverse dynamic, 0.3 becomes 0.7. Negative results clamp to 0, but values above 1 are
    // not clamped.
    if (type.qualityDynamic != null && type.qualityDynamic.equals("reverse")) {
      qualityMultiplier = 1 - est;
    } else {
      qualityMultiplier = est;
    }
    if (qualityMultiplier < 0) {
      qualityMultiplier = 0;
    }
  }

  /**
   * Fetch and update the state of the boost. Poll this method repeatedly to test if the boost's
   * state has changed.
   * @param currentRaceTime The current race time to base calculation of the boost's state off of.
   *                        If the current race time passes the boost's duration, then this method
   *                        will indicate that the boost is done.
   * @return True if the boost is still active.
   */
  public boolean updateState(long currentRaceTime, int currentSegId) {
    // Capped at 1 but not floored. For example, start 1000, duration 2000 and now 2000 give 0.5.
    percentageFinished = Math.min((float) (currentRaceTime - startRaceTime) / (float) duration,
                                  1.0f);
    // Time boosts end once race time reaches start + duration. Segment boosts end only after
    // moving strictly past finalSegmentId.
    if (this.state == ata.stingray.core.race.v2.boost.Boost.BoostState.ACTIVE
         && this.boostDurationType == ata.stingray.core.race.v2.boost.Boost.BoostDurationType.TIME
         && currentRaceTime >= startRaceTime + duration) {
      deactivate();
    }

    if (this.state == ata.stingray.core.race.v2.boost.Boost.BoostState.ACTIVE
         && this.boostDurationType == ata.stingray.core.race.v2.boost.Boost.BoostDurationType.SEGMENT
         && currentSegId > finalSegmentId) {
      deactivate();
    }

    // Past the blend fraction, quality falls linearly to 0 at the end. For example, blend 0.5,
    // quality 0.8 and 75% done give (0.25 / 0.5) * 0.8 = 0.4. For boosts not bound to segments
    // this runs whatever the state is.
    if (type.blend > 0
        && this.boostDurationType != ata.stingray.core.race.v2.boost.Boost.BoostDurationType.SEGMENT) {
      float estFinished = ((float) (currentRaceTime - startRaceTime)) / duration;
      if (estFinished > type.blend) {
        float est = ((1 - estFinished) / (1 - type.blend)) * boostQuality;
        updateQuality(est);
      }
    }

    if (this.state == ata.stingray.core.race.v2.boost.Boost.BoostState.ACTIVE) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Activate the boost using its assigned duration.
   * @param currentRaceTime The current race time to activate from
   * @return True if the boost activated. False if the boost was already active.
   */
  public boolean activate(long currentRaceTime) {
    // type.duration is in seconds. 2.5 becomes 2500 ms.
    return activate(currentRaceTime, (long) (type.duration * 1000));
  }

  /**
   * Quality is applied before activating. The callback is stored even when the boost was already
   * active.
   */
  public void activate(float est, int segmentDuration, ata.stingray.core.race.v2.boost.Boost.OnDeactivateCallback onDeactivateCallback) {
    boostQuality = est;
    updateQuality(est);
    activate(segmentDuration);
    this.onDeactivateCallback = onDeactivateCallback;
  }

  public void activate(float est, long currentRaceTime, long boostDurationMs,ata.stingray.core.race.v2.boost.Boost.OnDeactivateCallback onDeactivateCallback ) {
    boostQuality = est;
    updateQuality(est);
    activate(currentRaceTime, boostDurationMs);
    this.onDeactivateCallback = onDeactivateCallback;
  }

  /**
   * Activate the boost using a specified duration.
   * @param currentRaceTime The currentRaceTime to activate the boost from.
   * @param boostDurationMs The duration of the boost.
   * @return True if the boost activated. False if the boost was already active.
   */
  public boolean activate(long currentRaceTime, long boostDurationMs) {
    if (this.state == ata.stingray.core.race.v2.boost.Boost.BoostState.INACTIVE) {
      state = ata.stingray.core.race.v2.boost.Boost.BoostState.ACTIVE;
      startRaceTime = currentRaceTime;
      duration = boostDurationMs;
      boostDurationType = ata.stingray.core.race.v2.boost.Boost.BoostDurationType.TIME;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Activates the boost until the given segment has been passed.
   * @param segmentDuration the id of the last segment to stay boosted in.
   * @return Always false.
   */
  public boolean activate(int segmentDuration) {
    // Only the end segment is recorded. startRaceTime and duration keep their previous values.
    if (this.state == ata.stingray.core.race.v2.boost.Boost.BoostState.INACTIVE) {
      this.state = ata.stingray.core.race.v2.boost.Boost.BoostState.ACTIVE;
      finalSegmentId = segmentDuration;
      boostDurationType = ata.stingray.core.race.v2.boost.Boost.BoostDurationType.SEGMENT;
    }
    return false;
  }

  /**
   * Force deactivate the boost.
   */
  public void deactivate() {
    if (this.state == ata.stingray.core.race.v2.boost.Boost.BoostState.ACTIVE) {
      this.state = ata.stingray.core.race.v2.boost.Boost.BoostState.INACTIVE;
      // The callback fires only on a real ACTIVE to INACTIVE change, so repeated calls do nothing.
      // BLOCKED is never left or entered here.
      finalSegmentId = 0;
      duration = 0;
      if (onDeactivateCallback != null) {
        onDeactivateCallback.onDeactivate();
      }
    }
  }

  public interface OnDeactivateCallback {
    void onDeactivate();
  }

  /**
   * Enum to indicate if the boost should deactivate after a certain time or at the end of
   * a segment.
   */
  private enum BoostDurationType {
    TIME, SEGMENT
  }
}
