package ata.stingray.core.scenes;

import android.graphics.Color;
import android.os.Handler;
import android.util.SparseArray;
import ata.stingray.core.actors.DriftArrowActor;
import ata.stingray.core.events.client.RaceActionTutorialHint;
import ata.stingray.core.race.v2.ActionRecord;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.resources.CarRequiredStats;
import ata.stingray.core.resources.Driver;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Scene;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.squareup.otto.Bus;
import java.util.ArrayList;
import java.util.LinkedList;

public class RaceScene extends Scene {

    private int[] segments;
    private float[] racePositions;
    private float[] lastAvgDrift;
    private boolean[] inStraightSection;
    private boolean[] inDriftSection;
    private SparseArray<DriftArrowActor> driftArrows;

    private float cameraHeightFromCar;
    protected float cameraStraightBoostHeightOffset;
    protected float needlePosition;

    private Driver.Stats[] driverStats;
    private CarRequiredStats[] requiredStats;

    // Action handling
    private RaceLine raceLine;
    private TutorialHelper tutorialHelper;
    private int entryState;
    private int exitState;
    private float entryTimingQuality;
    private float exitTimingQuality;

    // Arrow colors
    private int[] arrowQualityColors;
    private ArgbEvaluator argbEvaluator;

    // Action zones
    private float entryZoneEarlyPosition;
    private float entryZoneOptimalPosition;
    private float entryZoneLatePosition;
    private int entryZoneOptimalSegment;
    private float exitZoneEarlyPosition;
    private float exitZoneOptimalPosition;
    private float exitZoneLatePosition;

    // User control vars
    private float lastX, lastY; // last recorded touch position
    private float xVelocity, yVelocity; // touch movement since the last move event
    private boolean fingerDown;
    private int currentActionIndex;

    private LinkedList<ActionRecord> userActions;

    // Balance wheel vars
    private float balanceWheelTargetSize;
    private float balanceWheelSafeSize;
    private float balanceWheelWarnSize;
    private float balanceWheelNeedlePosition;
    private float balanceWheelCenterPosition;
    private BalanceBarController.NeedleZone balanceWheelNeedleZone;
    private boolean balanceWheelEnabled;
    private boolean balanceWheelDirtyFlag;
    private float[] balanceWheelSafeColor;
    private float[] balanceWheelWarningColor;
    private float[] balanceWheelBadColor;


    private Handler handler;
    private Bus bus;
    private boolean sentPrepare;


    public enum BoostEvent {
        CORNER_ENTRY,
        CORNER_EXIT,
        DRIFT,
        STRAIGHT_ENTRY,
        STRAIGHT_EXIT,
        STRAIGHT_BOOST,
        NO_ACTION
    }


    public enum ActionFeedback {
        UNKNOWN,
        PERFECT_ENTRY,
        GOOD_ENTRY,
        EARLY_ENTRY,
        LATE_ENTRY,
        MISSED_ENTRY,
        PERFECT_EXIT,
        GOOD_EXIT,
        EARLY_EXIT,
        LATE_EXIT,
        MISSED_EXIT,
    }

    private class TutorialHelper {
        private final float START_HINT_OFFSET_DISTANCE = 0f;
        private final float PERFECT_HINT_OFFSET_DISTANCE = -1;

        private boolean sentStartEntryHint = false;
        private boolean sentPerfectEntryHint = false;
        private boolean sentStartExitHint = false;
        private boolean sentPerfectExitHint = false;

        private TutorialHelper() {
        }

        private void reset() {
            sentStartEntryHint = false;
            sentPerfectEntryHint = false;
            sentStartExitHint = false;
            sentPerfectExitHint = false;
        }

        private void onAdvanceSimulationForUser() {
            // An optimal segment of 0 means no action zone is set up, so no hints are sent.
            if (entryZoneOptimalSegment != 0) {
                float curPos = racePositions[1];

                // Each hint fires once, the first frame the player reaches its threshold, and
                // fires again only after reset().
                if (!sentStartEntryHint && curPos >= entryZoneEarlyPosition + START_HINT_OFFSET_DISTANCE) {
                    sentStartEntryHint = true;
                    // The bus post is handed to the handler so it runs on the handler's thread,
                    // not the simulation's.
                    handler.post(new Runnable() {
                        public void run() {
                            bus.post(new RaceActionTutorialHint.Entry(RaceActionTutorialHint.HintType.ZONE_START));
                        }
                    });
                }

                // The perfect hint fires one unit before the optimal position.
                if (!sentPerfectEntryHint && curPos >= entryZoneOptimalPosition + PERFECT_HINT_OFFSET_DISTANCE) {
                    sentPerfectEntryHint = true;
                    handler.post(new Runnable() {
                        public void run() {
                            bus.post(new RaceActionTutorialHint.Entry(RaceActionTutorialHint.HintType.PERFECT));
                        }
                    });
                }

                if (!sentStartExitHint && curPos >= exitZoneEarlyPosition + START_HINT_OFFSET_DISTANCE) {
                    sentStartExitHint = true;
                    handler.post(new Runnable() {
                        public void run() {
                            bus.post(new RaceActionTutorialHint.Exit(RaceActionTutorialHint.HintType.ZONE_START));
                        }
                    });
                }

                if (!sentPerfectExitHint && curPos >= exitZoneOptimalPosition + PERFECT_HINT_OFFSET_DISTANCE) {
                    sentPerfectExitHint = true;
                    handler.post(new Runnable() {
                        public void run() {
                            bus.post(new RaceActionTutorialHint.Exit(RaceActionTutorialHint.HintType.PERFECT));
                        }
                    });
                }
            }
        }
    }

    /*****************************************
     * Helper Classes
     ******************************************/
    protected class EffectTriggerMarker {
        public ArrayList<Actor> actorsToShow = new ArrayList<Actor>();
        public ArrayList<Actor> actorsToHide = new ArrayList<Actor>();
        float x, y, z; // where to spawn this marker
        float effectX, effectY, effectZ; // where to spawn effects
        float triggerRadius; // horizontal distance from this marker to trigger it (defaults to 10)

        public EffectTriggerMarker(float x, float y, float z, float effectX, float effectY, float effectZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.effectX = effectX;
            this.effectY = effectY;
            this.effectZ = effectZ;
            // Default trigger radius when none is given.
            triggerRadius = 10;
        }

        public EffectTriggerMarker(float x, float y, float z, float effectX, float effectY, float effectZ, float radius) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.effectX = effectX;
            this.effectY = effectY;
            this.effectZ = effectZ;
            triggerRadius = radius;
        }
    }


    protected class BatchActorLocation {
        Actor actor;
        float x, y;
        Float endX, endY;
        boolean visible;
        float opacity;

        public BatchActorLocation(Actor a, float xpos, float ypos, Float xpos2, Float ypos2, boolean vis) {
            actor = a;
            x = xpos;
            y = ypos;
            endX = xpos2;
            endY = ypos2;
            visible = vis;
            // Opacity follows visibility: fully shown or fully hidden.
            if (visible) {
                opacity = 1;
            } else {
                opacity = 0;
            }
        }
    }

    protected class ActorLocation {
        Actor actor;
        float x, y;

        public ActorLocation(Actor a, float xpos, float ypos) {
            actor = a;
            x = xpos;
            y = ypos;
        }
    }

    protected class LightSource {
        float x, y, intensity;
        float[] color = {1, 1, 1};

        public LightSource(float xpos, float ypos, float brightness, float[] colors) {
            x = xpos;
            y = ypos;
            intensity = brightness;
            // Copies RGB only; colors needs at least three entries.
            for (int i = 0; i < 3; i++)
                color[i] = colors[i];
        }
    }

    private class FlashEffect {
        Actor actor;
        float animationFrame;
        float flashR, flashG, flashB; // starting flash color
        float settleR, settleG, settleB; // primary color to settle on

        public FlashEffect(Actor a, float flashr, float flashg, float flashb, float primr, float primg, float primb) {
            actor = a;
            animationFrame = 0;
            flashR = flashr;
            flashG = flashg;
            flashB = flashb;
            settleR = primr;
            settleG = primg;
            settleB = primb;
        }
    }

    private ActionFeedback startEntry() {
        ActionFeedback feedback;

        // Save position of player at initial drift contact
        float entryPosition = racePositions[1];

        // Distance travelled past the early edge of the entry zone
        float distancePastEntryEdge = entryPosition - entryZoneEarlyPosition;

        // Calculate a 0-1 value for timing
        float entryAccuracy = distancePastEntryEdge / (entryZoneLatePosition - entryZoneEarlyPosition);

        // Check to see if the player missed the action
        entryState = 0;
        // Only the outer 2% at each end counts as a miss; quality 0 and the arrow colour is left
        // unchanged.
        if (entryAccuracy < .02 || entryAccuracy > .98) {
            entryTimingQuality = 0;
            if (entryAccuracy > .98) {
                feedback = ActionFeedback.LATE_ENTRY;
            } else {
                feedback = ActionFeedback.MISSED_ENTRY;
            }
        } else if (entryAccuracy >= 0.45 && entryAccuracy <= 0.55) {
            entryTimingQuality = 1;
            feedback = ActionFeedback.PERFECT_ENTRY;
        } else {
            // Peaks at the band edges and falls toward the ends: 0.45 gives 0.9, 0.02 gives about
            // 0.23.
            entryTimingQuality = 0.2f + (0.5f - Math.abs(entryAccuracy - 0.5f)) * 1.5555f;
            // Drift arrows are keyed by the start segment of the current action's first section.
            int actionColor = raceLine.actions[currentActionIndex][0].start;
            // Only the green channel follows quality, so poorer timing shifts the arrow toward
            // red.
            float rgb = entryTimingQuality * 0.898f;
            driftArrows.get(actionColor).changeColor(0.921f, rgb, 0.302f);
            if (entryAccuracy < 0.25) {
                feedback = ActionFeedback.EARLY_ENTRY;
            } else if (entryAccuracy > 0.75) {
                feedback = ActionFeedback.LATE_ENTRY;
            } else {
                feedback = ActionFeedback.GOOD_ENTRY;
            }
        }

        return feedback;
    }

    public ActionFeedback startDrift() {
        ActionFeedback driftEntry = startEntry();

        // Flag drift for later use
        inDriftSection[1] = true;

        // Activate drift boost

        int endSegment = raceLine.actions[currentActionIndex][raceLine.actions[currentActionIndex].length - 1].finish;
        activateBoost(1, BoostEvent.CORNER_ENTRY, Math.abs(entryTimingQuality), endSegment, driftEntry);

        userActions.add(new ActionRecord(racePositions[1], "StartDrift", Math.abs(entryTimingQuality), endSegment));

        float distancePastEntryEdge = racePositions[1] - entryZoneEarlyPosition;
        // The distance is capped at 25 before scaling, so the miss distance never exceeds 37.5.
        if (distancePastEntryEdge > 25) distancePastEntryEdge = 25;
        setDriftMissDistance(1, distancePastEntryEdge * 1.5f);
        setEnableSkidMarks(true);

        return driftEntry;
    }

    public ActionFeedback startStraight() {
        ActionFeedback straightEntry = startEntry();

        // Flag straight for later use
        inStraightSection[1] = true;

        // Activate straight boost
        int endSegment = raceLine.actions[currentActionIndex][raceLine.actions[currentActionIndex].length - 1].finish;
        activateBoost(1, BoostEvent.STRAIGHT_ENTRY, Math.abs(entryTimingQuality), endSegment, straightEntry);

        userActions.add(new ActionRecord(racePositions[1], "StartStraight", Math.abs(entryTimingQuality), endSegment));

        return straightEntry;
    }

    private ActionFeedback startExit() {
        // Calculate whether the player successfully exited the action
        ActionFeedback feedback;

        // Reset exit state
        exitState = 0;

        // Save position of player at exit contact
        float exitPosition = racePositions[1];

        // Distance travelled past the early edge of the exit zone
        float distancePastExitEdge = exitPosition - exitZoneEarlyPosition;

        // Calculate a 0-1 value for timing
        float exitAccuracy = distancePastExitEdge / (exitZoneLatePosition - exitZoneEarlyPosition);

        // Check for a missed exit
        if (exitAccuracy < .02) {
            exitTimingQuality = 0;
            feedback = ActionFeedback.MISSED_EXIT;
        }
        // Check for a late exit
        else if (exitAccuracy > .98) {
            exitTimingQuality = 0;
            feedback = ActionFeedback.LATE_EXIT;
        }
        // Did they hit it? What did they get?
        else if (exitAccuracy >= 0.45 && exitAccuracy <= 0.55) {
            exitTimingQuality = 1;
            feedback = ActionFeedback.PERFECT_EXIT;
        } else {
            // Same curve as entry, from about 0.23 at the zone ends up to about 0.9 at the band
            // edges.
            exitTimingQuality = 0.2f + (0.5f - Math.abs(exitAccuracy - 0.5f)) * 1.5550f;
            if (exitAccuracy < 0.25) {
                feedback = ActionFeedback.EARLY_EXIT;
            } else if (exitAccuracy > 0.75) {
                feedback = ActionFeedback.LATE_EXIT;
            } else {
                feedback = ActionFeedback.GOOD_EXIT;
            }
        }

        return feedback;
    }

    public ActionFeedback finishDrift() {
        ActionFeedback feedback = startExit();

        // Flag drift for later use
        inDriftSection[1] = false;

        // Activate exit boost
        activateBoost(1, BoostEvent.CORNER_EXIT, Math.abs(exitTimingQuality), 0, feedback);

        userActions.add(new ActionRecord(racePositions[1], "FinishDrift", Math.abs(exitTimingQuality), 0));

        // Reset skid marks
        setDriftMissDistance(1, 0.0f);
        setEnableSkidMarks(false);

        return feedback;
    }

    public ActionFeedback finishStraight() {
        // Calculate whether the player successfully exited the action
        ActionFeedback feedback = startExit();

        // We're done with this straight region, make sure we know it
        inStraightSection[1] = false;

        // Lowers the camera by a third of its height only when the exit scored. A height of 9
        // gives -3; a zero score gives 0.
        cameraStraightBoostHeightOffset = (-cameraHeightFromCar / 3f) * (Math.abs(exitTimingQuality) > 0 ? 1 : 0);

        // A missed exit still fires STRAIGHT_EXIT. A late exit scores 0 and fires no boost.
        if (feedback == ActionFeedback.MISSED_EXIT) {
            activateBoost(1, BoostEvent.STRAIGHT_EXIT, Math.abs(exitTimingQuality), 0, feedback);
        } else if (exitTimingQuality != 0) {
            activateBoost(1, BoostEvent.STRAIGHT_BOOST, Math.abs(exitTimingQuality), 0, feedback);
        }

        userActions.add(new ActionRecord(racePositions[1], "FinishStraight", Math.abs(exitTimingQuality), 0));
        return feedback;
    }

    public void updateArrows(float newQuality) {
        // Uses the absolute entry quality, matching the value handed to the boost.
        float[] newColor = getQualityColor(Math.abs(entryTimingQuality), newQuality);
        int actionColor = raceLine.actions[currentActionIndex][0].start;
        driftArrows.get(actionColor).setColor(newColor);
    }

    public void resetArrows() {
        int actionColor = raceLine.actions[currentActionIndex][0].start;
        // Restores the default colour on the arrow of the current action's first section.
        driftArrows.get(actionColor).setColor(DriftArrowActor.DEFAULT_COLOR);
    }

    protected float calculateEntryExitZoneSize() {
        float bestThrottle = requiredStats[1].throttle;

        float throttleStat = driverStats[1].throttle;
        float throttleRatio = normalizeDriverStat(throttleStat, bestThrottle);

        // Zone size runs from 7.5 at zero throttle to 15 at the required throttle or above. Half
        // the required throttle gives 11.25.
        float zoneSize = (0.5f + (0.5f * throttleRatio)) * 15f;

        return zoneSize;
    }

    protected float normalizeDriverStat(float stat, float max) {
        float ratio;

        ratio = stat / max;
        // Stats at or above the maximum are clamped to 1, so a better-than-required driver gets no
        // extra zone.
        if (stat >= max) {
            ratio = 1.0f;
        }

        return ratio;
    }


    private boolean shouldPostPrepare(int action) {
        return (
                !raceLine.actions[action][0].consumed                        &&
                !willInterruptPreviousAction(action)                         &&
                !sentPrepare                                                 &&
                segments[1] >= raceLine.actions[action][0].start - 35
        );
    }

    private boolean shouldPostAction(int action) {
        return (
                !raceLine.actions[action][0].consumed                        &&
                !willInterruptPreviousAction(action)                         &&
                segments[1] >= raceLine.actions[action][0].start - 7
            );
    }

    private boolean willInterruptPreviousAction(int action) {
        // The first action has no predecessor and never interrupts.
        return (action > 0) && !pastEndActionZone(action - 1);
    }

    public void enableTutorial(boolean enabled) {
        if (enabled) {
            tutorialHelper = new TutorialHelper();
        } else {
            tutorialHelper = null;
        }
    }


    private float[] getQualityColor(float entryQuality, float inActionQuality) {
        float[] color = new float[3];
        float actionQuality;

        // -1 means there is no in-action quality yet, so the colour comes from 85% of the entry
        // quality alone.
        if (inActionQuality == -1) {
            actionQuality = entryQuality * 0.85f;
        } else {
            int last = raceLine.actions[currentActionIndex][raceLine.actions[currentActionIndex].length - 1].finish;
            int first = raceLine.actions[currentActionIndex][0].start;
            int segmentLength = last - first;
            // The in-action weight ramps up over the first eighth of the action span. With first
            // 100 and last 180 the ramp is 10 segments, so at segment 105 quality is 0.5.
            int driftLength = segmentLength / 8;
            float quality = Math.min(1f, (float)(getPlayerSegment() - first) / driftLength);
            // Up to 70% of the weight moves from entry to in-action quality. The total weight
            // stays 0.85, so at segment 105 the result is 0.5*entry + 0.35*inAction.
            float insertionPercent = quality * 0.7f;
            actionQuality = (0.85f - insertionPercent) * entryQuality + insertionPercent * inActionQuality;
        }

        Integer interpolatedColor;
        // Quality runs from 0 to 0.85, split into two halves of 0.425. The lower half blends
        // colour 0 into 1, the upper half blends 1 into 2.
        if (actionQuality <= 0.425f) {
            interpolatedColor = (Integer) argbEvaluator.evaluate(actionQuality / 0.425f, arrowQualityColors[0], arrowQualityColors[1]);
        } else {
            interpolatedColor = (Integer) argbEvaluator.evaluate((actionQuality - 0.425f) / 0.425f, arrowQualityColors[1], arrowQualityColors[2]);
        }

        color[0] = Color.red(interpolatedColor) / 255f;
        color[1] = Color.green(interpolatedColor) / 255f;
        color[2] = Color.blue(interpolatedColor) / 255f;

        return color;
    }

    @Override
    public boolean onTouchMove (float x, float y, int pointer) {
        // Velocity is only measured between moves of a finger that is down. The position is
        // updated anyway, so the first move after a press starts from the press point.
        if (fingerDown) {
            xVelocity = x - lastX;
            yVelocity = y - lastY;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean onTouchDown (float x, float y, int pointer) {
        fingerDown = true;
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean onTouchUp (float x, float y, int pointer) {
        fingerDown = false;
        return true;
    }


    public float getPlayerDrift() {
        return lastAvgDrift[1];
    }

    public void setNeedlePosition(float playerPos) {
        needlePosition = playerPos;
        balanceWheelNeedlePosition = playerPos;
    }

    public void setBalanceCenter(float balanceCenter) {
        balanceWheelCenterPosition = balanceCenter;
    }

    public void setNeedleZone(BalanceBarController.NeedleZone zone) {
        balanceWheelNeedleZone = zone;
    }

    public void setEnableBalanceWheel(boolean enabled) {
        balanceWheelEnabled = enabled;
        if (enabled) {
            balanceWheelTargetSize = 4;
        } else {
            // A disabling target is 0.01, not 0.
            balanceWheelTargetSize = 0.01f;
        }
    }

    public void setBalanceWheelSizes(float safeSize, float warnSize) {
        balanceWheelSafeSize = safeSize;
        balanceWheelWarnSize = warnSize;
        // Marks the wheel for rebuild with the new sizes.
        balanceWheelDirtyFlag = true;
    }

    public void setBalanceWheelColors(float[] safe, float[] warn, float[] bad) {
        // Only the first three components (RGB) are copied; each array needs at least three.
        for (int i = 0; i < 3; i++) {
            balanceWheelSafeColor[i] = safe[i];
            balanceWheelWarningColor[i] = warn[i];
            balanceWheelBadColor[i] = bad[i];
        }
        balanceWheelDirtyFlag = true;
    }
}
