/*
 * Runs a balance-bar minigame during corners. A self-rescheduling Handler tick every 33 ms moves a
 * needle under player input, under a push away from the zone center and under random jitter. The
 * safe and warning zone follows the scene's drift and is sized from driver steering stats. Each
 * tick scores the needle's zone into a running quality ratio, posts Otto events when the zone
 * changes, and pushes needle, zone and glow state to the RaceScene and the audio helper. Stats,
 * scene, bus, audio helper and corner actions must be supplied before start().
 */
package ata.stingray.core.race.v2;

import android.os.Handler;

import ata.stingray.core.events.client.BalanceBarSafeZoneEvent;
import ata.stingray.core.events.client.BalanceBarWarningZoneEvent;
import ata.stingray.core.events.client.PrepareExitActionZoneEvent;
import ata.stingray.core.resources.CarRequiredStats;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.scenes.RaceScene;

import com.squareup.otto.Bus;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class BalanceBarController {
  public static final String TAG = BalanceBarController.class.getCanonicalName();

  public enum NeedleZone {
    GOOD, WARNING, BAD;
  }

  /**
   * Scales raw input in updateUserInput; stop() restores this default.
   */
  private static final float DEFAULT_USER_INPUT_MASS = 1.8f;

  /**
   * Milliseconds after the corner start time, which setUpcomingCorners sets, before ticks begin to
   * be scored.
   */
  private static final int DEFAULT_SAFE_ZONE_GRACE_PERIOD = 400;

  private static final float ACTION_RADIUS_UPPER_BOUND = 80.0f;
  private static final float RADIUS_INTERPOLATION_RANGE = 0.05f;
  private static final float BALANCE_WHEEL_MIDDLE = 0.5f;
  /**
   * Scene drift that shifts the zone center by a full half-wheel; larger drift is clamped.
   */
  private static final float MAX_RACE_SCENE_DRIFT = 75.0f;

  private static final float MIN_SAFE_ZONE_SIZE = 0.25f;
  private static final float MAX_SAFE_ZONE_SIZE = 0.18f;

  /**
   * Tick interval in milliseconds, about 30 ticks per second; getBalanceDuration also uses it to
   * turn ticks into time.
   */
  private static final int NEEDLE_UPDATE_PERIOD = 33;
  private static final float MAX_NEEDLE_PUSH_SPEED = 0.03f;
  private static final float MAX_NEEDLE_JITTER_SPEED = 0.035f;
  private static final float CAR_GLOW_DIM = 0.75f;

  /**
   * Two bands on a 0..1 wheel that share one center, with the warning band set to 2.5 times the
   * safe size. Example: center 0.5, size 0.18 and warningSize 0.45 give safe 0.41–0.59 and warning
   * 0.275–0.725.
   */
  public class BalanceZone {
    public float center;
    public float size;
    public float warningSize;

    public float getSafeStart() {
      return center - size / 2.0f;
    }

    public float getSafeStop() {
      return center + size / 2.0f;
    }

    public float getWarningStart() {
      return center - warningSize / 2.0f;
    }

    public float getWarningStop() {
      return center + warningSize / 2.0f;
    }
  }

  private float userInputMass = DEFAULT_USER_INPUT_MASS;
  private int safeZoneGracePeriod = DEFAULT_SAFE_ZONE_GRACE_PERIOD;

  private CarRequiredStats requiredStats;
  private CarRequiredStats minimumStats;
  private Driver.Stats driverStats;
  private RaceAudioHelper raceAudioHelper;

  private RaceScene raceScene;
  private JitterGenerator jitterGenerator;

  /**
   * Corner actions still to come, taken one at a time by advanceAction.
   */
  private Queue<RaceLine.Action> actions = new LinkedList<RaceLine.Action>();

  private RaceLine.Action currentAction;
  /**
   * Eased toward the current action's radius on each tick by generateNextBalanceZoneSafeSize.
   */
  private float currentRadius;
  private int currentSegment;

  /**
   * Set by updateUserInput between ticks and cleared after each needle update, so only the latest
   * value before a tick is applied, and only once.
   */
  private float userInput;
  private float needlePosition;
  /**
   * Needle position before jitter; needlePosition is this plus needleOffset, clamped to 0..1.
   */
  private float pseudoNeedlePosition;
  private float needleOffset;
  private float glowIntensity = 0.0f;

  /**
   * Denominator of getBalanceQuality; start() sets it to 1 so the ratio never divides by zero.
   */
  private int ticks;
  /**
   * Score: +1 per good tick, +0.5 per warning tick, −1 per bad tick, never below 0.
   */
  private float qualityTicks;

  private long startCornerTime;

  private boolean active = false;
  private boolean frozen = false;

  private BalanceZone balanceZone;
  /**
   * Holds the previous tick's zone, so events are posted only when the zone changes.
   */
  private NeedleZone needleZone = NeedleZone.BAD;
  private Bus bus;

  private Handler handler = new Handler();
  /**
   * One tick refreshes the segment and action, then the zone and the needle. It then scores, posts
   * zone-change events, pushes state to the scene and audio, and reschedules itself.
   */
  private Runnable balanceBarUpdater = new Runnable() {

    @Override
    public void run() {
      currentSegment = raceScene.getPlayerSegment();

      advanceAction();

      updateBalanceZone(balanceZone);
      updateNeedle();

      if (System.currentTimeMillis() > startCornerTime + safeZoneGracePeriod) {
        // Scores needleZone, which still holds the previous tick's zone because it is reassigned
        // only further down.
        updateQuality(pseudoNeedlePosition + needleOffset, balanceZone);
      }

      NeedleZone newNeedleZone = getNeedleZone();
      if (needleZone != newNeedleZone) {
        switch (newNeedleZone) {
          case GOOD :
            bus.post(new BalanceBarSafeZoneEvent(true));
            bus.post(new BalanceBarWarningZoneEvent(false));
            break;
          case WARNING :
            bus.post(new BalanceBarSafeZoneEvent(false));
            bus.post(new BalanceBarWarningZoneEvent(true));
            break;
          case BAD :
            bus.post(new BalanceBarSafeZoneEvent(false));
            bus.post(new BalanceBarWarningZoneEvent(false));
            // Entering the bad zone restarts jitter at zero amplitude with its three-call delay.
            jitterGenerator.reset();
            break;
        }
      }
      // Passes the freshly computed zone, before needleZone is replaced.
      raceAudioHelper.updateDriftQuality(getNeedleZone(), needlePosition, balanceZone, frozen);
      needleZone = newNeedleZone;
      raceScene.setNeedlePosition(needlePosition);
      raceScene.setNeedleZone(needleZone);
      // The scene receives half-widths of both bands.
      raceScene.setBalanceWheelSizes(balanceZone.size / 2.0f, balanceZone.warningSize / 2.0f);
      raceScene.setBalanceCenter(balanceZone.center);
      raceScene.updateArrows(getBalanceQuality());
      handler.postDelayed(balanceBarUpdater, NEEDLE_UPDATE_PERIOD);
    }

  };

  /**
   * Polls every 100 ms until the scene reports the prepare-end-action zone, then posts
   * PrepareExitActionZoneEvent once and stops rescheduling.
   */
  private Runnable checkInExitActionZone = new Runnable() {

    @Override
    public void run() {
      if (raceScene.inPrepareEndActionZone()) {
        bus.post(new PrepareExitActionZoneEvent());
      } else {
        handler.postDelayed(checkInExitActionZone, 100);
      }
    }

  };

  public BalanceBarController() {
    this.balanceZone = new BalanceZone();
  }

  public void setUserInputMass(float userInputMass) {
    this.userInputMass = userInputMass;
  }

  /**
   * Also creates the jitter generator, whose limits read these stats, so this must run before
   * start().
   */
  public void setStats(Driver.Stats driverStats, CarRequiredStats requiredStats, CarRequiredStats minimumStats) {
    this.driverStats = driverStats;
    this.requiredStats = requiredStats;
    this.minimumStats = minimumStats;
    this.jitterGenerator = new JitterGenerator();
  }

  public void setRaceScene(RaceScene scene) {
    this.raceScene = scene;
  }

  public void setBus(Bus bus) {
    this.bus = bus;
    this.bus.register(this);
  }

  public void setRaceAudioHelper(RaceAudioHelper helper) {
    this.raceAudioHelper = helper;
  }

  /**
   * Replaces the queue and loads the first action. currentAction must be set afterwards, because
   * its radius seeds currentRadius; the scoring grace period starts now.
   */
  public void setUpcomingCorners(RaceLine.Action[] actions) {
    this.actions.clear();
    for (RaceLine.Action action : actions) {
      this.actions.add(action);
    }
    advanceAction();
    currentRadius = currentAction.radius;
    startCornerTime = System.currentTimeMillis();
  }

  /**
   * Puts needle and scoring back at the middle and zero, then starts both loops.
   */
  public void start() {
    active = true;
    ticks = 1;
    qualityTicks = 0.0f;
    needleOffset = 0.0f;
    needlePosition = BALANCE_WHEEL_MIDDLE;
    pseudoNeedlePosition = BALANCE_WHEEL_MIDDLE;
    glowIntensity = 0.0f;
    updateBalanceZone(balanceZone);
    raceScene.setEnableBalanceWheel(true);
    handler.post(balanceBarUpdater);
    handler.post(checkInExitActionZone);
  }

  /**
   * Reposts the loops only between start() and stop().
   */
  public void resume() {
    if (isRunning()) {
      handler.post(balanceBarUpdater);
      handler.post(checkInExitActionZone);
    }
  }

  public void pause() {
    handler.removeCallbacks(balanceBarUpdater);
    handler.removeCallbacks(checkInExitActionZone);
  }

  /**
   * Scoring stops while frozen, but the tick loop keeps running. qualityTicks is zeroed here and
   * later ticks still raise the denominator, so the quality ratio falls.
   */
  public void freeze() {
    frozen = true;
    raceScene.setEnableBalanceWheel(false);
    raceScene.setBalanceCenter(BALANCE_WHEEL_MIDDLE);
    raceScene.setNeedlePosition(BALANCE_WHEEL_MIDDLE);
    qualityTicks = 0.0f;
  }

  public void thaw() {
    frozen = false;
    raceScene.setEnableBalanceWheel(true);
  }

  /**
   * Cancels both loops and resets per-race settings, including input mass and grace period, to
   * their defaults.
   */
  public void stop() {
    handler.removeCallbacks(balanceBarUpdater);
    handler.removeCallbacks(checkInExitActionZone);
    active = false;
    currentAction = null;
    currentRadius = 0.0f;
    currentSegment = -1;
    userInputMass = DEFAULT_USER_INPUT_MASS;
    safeZoneGracePeriod = DEFAULT_SAFE_ZONE_GRACE_PERIOD;
    raceScene.setPlayerChargeSpawning(false);
    raceScene.setEnableBalanceWheel(false);
    raceScene.setBalanceCenter(BALANCE_WHEEL_MIDDLE);
    actions.clear();
  }

  public boolean isRunning() {
    return active;
  }

  public boolean isFrozen() {
    return frozen;
  }

  /**
   * True when a corner action is loaded but the loop is not running.
   */
  public boolean isAvailable() {
    return !isRunning() && this.currentAction != null;
  }

  /**
   * Input grows with the needle's distance from the middle. For example, needle 0.9 gives a
   * multiplier of 1 + 0.4 × 1.5 = 1.6, so value 1 becomes 1.8 × 1.6 = 2.88.
   */
  public void updateUserInput(float value) {
    float multiplier = 1.0f + Math.abs(BALANCE_WHEEL_MIDDLE - needlePosition) * 1.5f;
    userInput = userInputMass * value * multiplier;
  }

  /**
   * The safe band is tested first because it lies inside the warning band.
   */
  public NeedleZone getNeedleZone() {
    return needlePosition >= balanceZone.getSafeStart() && needlePosition <= balanceZone.getSafeStop()
        ? NeedleZone.GOOD
        : needlePosition >= balanceZone.getWarningStart() && needlePosition <= balanceZone.getWarningStop()
            ? NeedleZone.WARNING
            : NeedleZone.BAD;
  }

  /**
   * Example: qualityTicks 80 over ticks 101 gives about 0.79.
   */
  public float getBalanceQuality() {
    return qualityTicks / ticks;
  }

  /**
   * Example: 150 quality ticks × 33 / 2500 = 1.98.
   */
  public float getBalanceDuration() {
    return qualityTicks * NEEDLE_UPDATE_PERIOD / 2500.0f;
  }

  private void updateQuality(float currentNeedlePosition, BalanceZone currentBalanceZone) {
    // Ticks count only while the scene is updating.
    if (!raceScene.isUpdating()) {
      return;
    }

    ticks++;
    if (frozen) {
      return;
    }

    if (needleZone == NeedleZone.GOOD) {
      qualityTicks += 1.0f;
      raceScene.setPlayerCharging(true);
      raceScene.setPlayerChargeSpawning(true);
      raceScene.setPlayerChargingIntensity(4, 1.0f);
      // Eases the glow 2% of the way toward 0.75 on each good tick; starting from 0, the first
      // step gives 0.015.
      glowIntensity += .02f * (CAR_GLOW_DIM - glowIntensity);
    } else if (needleZone == NeedleZone.WARNING) {
      qualityTicks += 0.5f;
      raceScene.setPlayerCharging(true);
      raceScene.setPlayerChargeSpawning(true);
      raceScene.setPlayerChargingIntensity(2, 0.75f);
    } else {
      qualityTicks -= 1;
      qualityTicks = Math.max(0, qualityTicks);
      raceScene.setPlayerChargeSpawning(false);
    }
    // Colour strength saturates at 150 quality points.
    raceScene.setPlayerGlowPlayerColor(Math.min(1.0f, qualityTicks / 150.0f));
  }

  /**
   * Takes at most one action per tick. The next action becomes current when none is set or once
   * the player's segment reaches its start.
   */
  private void advanceAction() {
    // move on to the next action once the player reaches its start segment.
    if (this.actions.peek() != null && (currentAction == null || currentSegment >= this.actions.peek().start)) {
      currentAction = this.actions.poll();
    }
  }

  /**
   * Clamping the offset instead of the pseudo position keeps the visible needle within 0..1. For
   * example, pseudo 0.98 with offset 0.05 sets the offset to 0.02.
   */
  private void updateNeedle() {
    pseudoNeedlePosition = generateNextPseudoNeedlePosition(pseudoNeedlePosition, needlePosition, userInput);
    needleOffset = generateNextNeedleOffset(needleOffset);

    float candidateNeedlePosition = pseudoNeedlePosition + needleOffset;
    if (candidateNeedlePosition > 1.0f) {
      needleOffset = 1.0f - pseudoNeedlePosition;
    } else if (candidateNeedlePosition < 0.0f) {
      needleOffset = -pseudoNeedlePosition;
    }

    needlePosition = Math.max(0, Math.min(1, pseudoNeedlePosition + needleOffset));
    userInput = 0.0f;
  }

  /**
   * User input is scaled by 2.2 minus generateWyvilleFalloff of three times the needle's distance
   * from the middle. At the middle the falloff is 1, giving a factor of 1.2; at distance 1/3 it is
   * 0, giving 2.2.
   */
  private float generateNextPseudoNeedlePosition(float previousPseudoNeedlePosition, float previousNeedlePosition, float userInput) {
    float rawNextPseudoNeedlePosition = previousPseudoNeedlePosition;

    // account for the drift
    float needleDelta = 0.0f;
    // Pushes the needle away from the zone center by 3% of their gap per tick, so the player must
    // keep countering. For example, center 0.5 and needle 0.7 give +0.006.
    if (previousNeedlePosition < this.balanceZone.center) {
      needleDelta += -1 * MAX_NEEDLE_PUSH_SPEED * Math.abs(this.balanceZone.center - previousNeedlePosition);
    } else {
      needleDelta += 1 * MAX_NEEDLE_PUSH_SPEED * Math.abs(this.balanceZone.center - previousNeedlePosition);
    }

    // account for user input
    rawNextPseudoNeedlePosition = rawNextPseudoNeedlePosition + userInput * (2.2f - generateWyvilleFalloff(Math.abs(needlePosition - BALANCE_WHEEL_MIDDLE) * 3f)) + needleDelta;
    return Math.max(0, Math.min(1, rawNextPseudoNeedlePosition));
  }

  /**
   * The offset moves by up to 0.035 × jitter per tick, capped by calculateJitterOffsetCap. In the
   * bad zone it stays unchanged.
   */
  private float generateNextNeedleOffset(float needleOffset) {
    float rawNextOffset = needleOffset;
    if (needleZone != NeedleZone.BAD) { // no need to waste jitter generation
      float offsetCap = calculateJitterOffsetCap();
      rawNextOffset = Math.max(-offsetCap, Math.min(offsetCap, MAX_NEEDLE_JITTER_SPEED * jitterGenerator.next() + rawNextOffset));
    }
    return rawNextOffset;
  }

  private void updateBalanceZone(BalanceZone balanceZone) {
    balanceZone.center = generateNextBalanceZoneCenter(raceScene.getPlayerDrift());
    balanceZone.size = generateNextBalanceZoneSafeSize(balanceZone);
    balanceZone.warningSize = generateNextBalanceZoneWarningSize(balanceZone);
  }

  /**
   * The center moves opposite to the drift. Drift 37.5 gives offset 0.5 and center 0.25; drift of
   * −75 or less gives 1.0.
   */
  private float generateNextBalanceZoneCenter(float drift) {
    float offset = Math.min(Math.max(drift / MAX_RACE_SCENE_DRIFT, -1.0f), 1.0f);
    return (1.0f - (offset / 2 + BALANCE_WHEEL_MIDDLE));
  }

  /**
   * Progress runs from 0 to 1 over the first 5% of the action's segment span. For example, start
   * 100, finish 300 and segment 105 give window 10 and progress 0.5. The returned size comes from
   * calculateSafeZoneSize.
   */
  private float generateNextBalanceZoneSafeSize(BalanceZone balanceZone) {
    float totalWindow = (currentAction.finish - currentAction.start) * RADIUS_INTERPOLATION_RANGE;
    float progress = Math.min(1, (float) (currentSegment - currentAction.start) / totalWindow);
    currentRadius = interpolateRadius(currentRadius, currentAction.radius, progress);
    return calculateSafeZoneSize(currentRadius);
  }

  private float generateNextBalanceZoneWarningSize(BalanceZone balanceZone) {
    return calculateWarningZoneSize(balanceZone.size);
  }

  /**
   * A steering multiplier of 1 gives 0.18 and 0 gives 0.045.
   */
  private float calculateSafeZoneSize(float radius) {
    float steeringMultiplier = normalizeDriverStat(driverStats.steering, requiredStats.steering, minimumStats.steering);
    return (0.75f * steeringMultiplier + 0.25f) * MAX_SAFE_ZONE_SIZE;
  }

  private float calculateWarningZoneSize(float safeZoneSize) {
    return 2.5f * safeZoneSize;
  }

  /**
   * Weaker focus widens the cap: multiplier 1 gives 0.25 × 0.05625 ≈ 0.014, and multiplier 0 gives
   * 0.05625.
   */
  private float calculateJitterOffsetCap() {
    float focusMultiplier = normalizeDriverStat(driverStats.focus, requiredStats.focus, minimumStats.focus);
    return ((1 - focusMultiplier) * 0.75f + 0.25f) * (calculateWarningZoneSize(0.045f) / 2);
  }

  private float interpolateRadius(float currentRadius, float nextRadius, float progress) {
    float delta = (nextRadius - currentRadius) * progress;
    return currentRadius + delta;
  }

  /**
   * Example: driver 6, minimum 2 and required 10 give 0.5. At or above required the result is 1;
   * at or below minimum it is 0.
   */
  private float normalizeDriverStat(float driverStat, float requiredStat, float minimumStat) {
    if (driverStat >= requiredStat) {
      return 1.0f;
    } else if (driverStat > minimumStat) {
      return (driverStat - minimumStat) / (requiredStat - minimumStat);
    } else {
      return 0.0f;
    }
  }

  /**
   * Radius 40 gives 0.5; radius 80 or more gives 1.
   */
  private float getNormalizedRadius(float radius) {
    return Math.min(1.0f, (1 / ACTION_RADIUS_UPPER_BOUND) * radius);
  }

  /**
   * Equals 1 at distance 0 and 0 at distance 1.
   */
  private float generateWyvilleFalloff(float dist) {
    return (float) (1.0 - 0.444444 * Math.pow(dist, 6.0) + 1.888888 * Math.pow(dist, 4.0) - 2.444444 * Math.pow(dist, 2.0));
  }

  // TODO extract jitter generator
  class JitterGenerator {
    private static final float JITTER_INVERSION_AFFINITY = 0.35f;
    private static final float MAX_JITTER_GROWTH = 0.08f;
    private static final float MIN_JITTER_GROWTH = 0.5f;
    private static final float MAX_JITTER_AMPLITUDE = 1.0f;
    private static final float MIN_JITTER_AMPLITUDE = 0.0f;
    private Random random;
    private int delay;
    private float jitterAmplitude;
    private float lastJitter;
    private float jitterMax;

    /**
     * Produces jitter in −1..1. It stays 0 for the first calls after reset, then its amplitude
     * grows each call up to a cap that weaker focus raises.
     */
    public JitterGenerator() {
      this.random = new Random();
      reset();
    }

    public void reset() {
      this.delay = calculateJitterDelay();
      this.jitterAmplitude = calculateInitialJitterAmplitude();
      this.lastJitter = 0.0f;
      this.jitterMax = calculateJitterAmplitudeMax();
    }

    /**
     * Amplitude grows after the sample is drawn, so growth shows on the next call. With focus
     * multiplier 0 (growth 0.08, cap 1), calls 1–4 return 0 and the amplitude reaches 1 after 13
     * growth steps.
     */
    public float next() {
      float jitter = random.nextFloat() * jitterAmplitude;
      // nextFloat is in [0,1), so about 35% of samples are negated.
      if (random.nextFloat() <= JITTER_INVERSION_AFFINITY) {
        jitter *= -1;
      }

      if (delay > 0) {
        delay--;
        jitter = 0.0f;
      } else {
        jitterAmplitude += calculateJitterAmplitudeGrowth();
        if (jitterAmplitude > jitterMax) {
          jitterAmplitude = jitterMax;
        }
      }
      lastJitter = Math.min(1.0f, Math.max(-1.0f, jitter));
      return lastJitter;
    }

    private int calculateJitterDelay() {
      return 3;
    }

    private float calculateInitialJitterAmplitude() {
      return MIN_JITTER_AMPLITUDE;
    }

    /**
     * Growth runs from 0.04 at full focus to 0.08 at none.
     */
    private float calculateJitterAmplitudeGrowth() {
      float focusMultiplier = normalizeDriverStat(driverStats.focus, requiredStats.focus, minimumStats.focus);
      return ((1 - focusMultiplier) * 0.5f + 0.5f) * MAX_JITTER_GROWTH;
    }

    /**
     * With full focus the cap is 0, so jitter stays at 0.
     */
    private float calculateJitterAmplitudeMax() {
      float focusMultiplier = normalizeDriverStat(driverStats.focus, requiredStats.focus, minimumStats.focus);
      return 0.0f + 1.0f * MAX_JITTER_AMPLITUDE * (1 - focusMultiplier);
    }
  }

}
