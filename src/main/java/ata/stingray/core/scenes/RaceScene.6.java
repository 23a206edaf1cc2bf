package ata.stingray.core.scenes;
import android.os.Handler;
import ata.stingray.core.events.client.ActionsEvent;
import ata.stingray.core.events.client.PastExitActionZoneEvent;
import ata.stingray.core.events.client.PastStartActionZoneEvent;
import ata.stingray.core.events.client.PrepareActionZoneEvent;
import ata.stingray.core.race.v2.ActionRecord;
import ata.stingray.core.race.v2.RaceAudioHelper;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.resources.RaceStats;
import ata.stingray.stargazer.objects.Scene;
import com.squareup.otto.Bus;
import java.util.LinkedList;

public class RaceScene extends Scene {

    private RaceStats[] baseRaceStats;

	private float rpm;
    private float rpmRedLine;

	private float rpmFinal;
    private float [] gearTopSpeed;
    private int gear;

    private float[] lastSpeeds;

	public enum ActionFeedback {UNKNOWN, PERFECT_ENTRY, GOOD_ENTRY, EARLY_ENTRY, LATE_ENTRY, MISSED_ENTRY,
		PERFECT_EXIT, GOOD_EXIT, EARLY_EXIT, LATE_EXIT, MISSED_EXIT};

	public enum BoostEvent {CORNER_ENTRY, CORNER_EXIT, DRIFT, STRAIGHT_ENTRY, STRAIGHT_EXIT, STRAIGHT_BOOST, NO_ACTION};

    private void updateNextCorner(int index) {
        cornerId[index]++;
        if (cornerId[index] < raceLine.corners.length) {
            nextCorner[index] = raceLine.corners[cornerId[index]];
            nextAllowedSpeed[index] = getAllowedSpeed(index, cornerId[index], baseRaceStats[index].getSkidpad());
        } else {
            nextCorner[index] = raceLine.corners[raceLine.corners.length - 1];
            nextAllowedSpeed[index] = 10000.0f;
        }
    }

    private void updateCurrentCornerSpeed(int index) {
        if (cornerId[index] < raceLine.corners.length) {
            nextAllowedSpeed[index] = getAllowedSpeed(index, cornerId[index], baseRaceStats[index].getSkidpad());
        } else {
            nextAllowedSpeed[index] = 10000.0f;
        }
    }

    private void updateRPM() {
    	if (gearTopSpeed == null) {
    		gearTopSpeed = new float[6];
    		for (int i = 1; i <= 5; i++) {
    			// Gear i tops out at i fifths of the player's max speed; with max speed 200 the
    			// table is 0, 40, 80, 120, 160, 200. Slot 0 stays 0 as the floor for first gear.
    			gearTopSpeed[i] = gearTopSpeed[i-1] + baseRaceStats[1].getMaxSpeed()/5.0f;
    		}
    	}
    	// At most one upshift per call, up to gear 5. Downshifts may drop several gears at once,
    	// but not while mid-corner. Gear must already be at least 1, because gearTopSpeed[gear -
    	// 1] is read before the gear > 1 test.
    	if ((speeds[1] > gearTopSpeed[gear]) && (gear < 5)) {
    		gear++;
    	} else {
    		while((!inCornerMiddle[1]) && (speeds[1] < gearTopSpeed[gear - 1]) && (gear > 1)) {
    			gear--;
    		}
    	}
    	// RPM is the fraction of the current gear's top speed times the redline. For example, 100
    	// in gear 3 (top 120) with redline 7000 gives about 5833.
    	rpm = (speeds[1] / (gearTopSpeed[gear])) * rpmRedLine;
		if ((inCornerMiddle[1]) && (rpm < (rpmRedLine/1.4f))) {
			gear--;
		}

    	// The drift multiplier ramps up by 0.04 per call to about 0.2 while mid-corner. It ramps
    	// back down the same way afterwards, clamped at 0.
    	if ((inCornerMiddle[1]) && (driftRPMMultiplier < 0.2)) {
    		driftRPMMultiplier += 0.04;
    	} else if ((!inCornerMiddle[1]) && (driftRPMMultiplier > 0.0)) {
    		driftRPMMultiplier -= 0.04;
    		if (driftRPMMultiplier < 0.0) {
    			driftRPMMultiplier = 0.0f;
    		}
    	}

    	float driftRPMModifier = 0.0f;

    	if (inCornerMiddle[1]) {
    		driftRPMModifier = 200 * driftAngleForAudio;
    	}

    	rpmMultiplier = 1.0f + driftRPMMultiplier;
    	// Capped at 500 above the redline, however large the drift terms get.
    	rpmFinal = Math.min(rpm * rpmMultiplier + driftRPMModifier, rpmRedLine + 500.0f);
	}

    private int [] segments;
    private float [] inSegPosition;
    private RaceLine.Corner [] nextCorner;
    private int[] cornerId;
    private float [] speeds;
    private float [] nextAllowedSpeed;
    private float [] racePositions;
    private float [][] lengths;

    private boolean[] inDriftSection;
    private boolean[] inStraightSection;
    private boolean[] inCornerMiddle;

    private float rpmMultiplier;
    private float driftRPMMultiplier;
    private float driftAngleForAudio;

    private RaceLine raceLine;
    private TutorialHelper tutorialHelper;

    private LinkedList<ActionRecord> actionHistory;
    private Bus bus;
    private int currentActionIndex;
    private float entryTimingQuality;
    private float exitTimingQuality;
    private float entryZoneOptimalPosition;
    private float entryZoneEarlyPosition;
    private float entryZoneLatePosition;
    private int entryState;
    private int entryZoneOptimalSegment;

    private float exitZoneEarlyPosition;
    private float exitZoneLatePosition;
    private float exitZoneOptimalPosition;
    private int exitZoneOptimalSegment;
    private int exitState;
    private boolean sentPrepare;
    private Handler handler;

    private RaceAudioHelper audioHelper;

	private boolean aiAction;
	private float aiActionQuality;

    private void advanceSimulationForUser(int index, float slowDownTime, float dt) {
        // Simulation stops once the racer reaches the second-to-last segment. Index 0 is the
        // replayed or AI racer and index 1 is the player.
        if (segments[index] < raceLine.segments - 1) {
            // Replay recorded actions for the ghost racer
            if (index == 0 && actionHistory.peek() != null && actionHistory.peek().position <= racePositions[0]) {
                ActionRecord record = actionHistory.pop();
                if (record.event.equals("StartDrift")) {
                    inDriftSection[index] = true;
                    activateBoost(0, BoostEvent.CORNER_ENTRY, record.quality, record.finishSegment, ActionFeedback.UNKNOWN);
                } else if (record.event.equals("FinishDrift")) {
                    inDriftSection[index] = false;
                    activateBoost(0, BoostEvent.CORNER_EXIT, record.quality, record.finishSegment, ActionFeedback.UNKNOWN);
                } else if (record.event.equals("Drift")) {
                    activateBoost(0, BoostEvent.DRIFT, record.quality, record.finishSegment, ActionFeedback.UNKNOWN);
                } else if (record.event.equals("StartStraight")) {
                    inStraightSection[index] = true;
                    activateBoost(0, BoostEvent.STRAIGHT_ENTRY, record.quality, record.finishSegment, ActionFeedback.UNKNOWN);
                } else if (record.event.equals("FinishStraight")) {
                    inStraightSection[index] = false;
                    activateBoost(0, BoostEvent.STRAIGHT_EXIT, record.quality, record.finishSegment, ActionFeedback.UNKNOWN);
                }
            }
            if (nextCorner[index].finish < segments[index]) {
                updateNextCorner(index);
            }
            // Player passed the entry zone without acting
            if (index == 1 && entryState == 1 && racePositions[index] > entryZoneLatePosition + 2.0f) {
                if (raceLine.actions[currentActionIndex][0].type == 0) {
                    startDrift();
                } else {
                    startStraight();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bus.post(new PastStartActionZoneEvent());
                    }
                });
            }
            // Player passed the exit zone without acting
            if (index == 1 && exitState == 1 && racePositions[index] > exitZoneLatePosition + 2.0f) {
                if (raceLine.actions[currentActionIndex][0].type == 0) {
                    finishDrift();
                } else {
                    finishStraight();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bus.post(new PastExitActionZoneEvent());
                    }
                });
            }
            updateCurrentCornerSpeed(index);
            // Time is in milliseconds, so rates are divided by 1000 below.
            float timeElapsed = dt * slowDownTime;
            lastSpeeds[index] = speeds[index];
            float brakeDistance = getBrakeDistance(speeds[index], nextAllowedSpeed[index], baseRaceStats[index].getDeceleration());
            float acceleration = baseRaceStats[index].getAcceleration(speeds[index]);
            // Inside a corner the speed converges on the allowed speed. Before the corner the
            // racer accelerates only while the distance left to the corner exceeds the braking
            // distance; otherwise it brakes.
            if (segments[index] > nextCorner[index].start) {
                if (speeds[index] > nextAllowedSpeed[index]) {
                    // Speed never drops below 0.1, so the racer always makes some progress.
                    speeds[index] = Math.max(0.1f, speeds[index] - baseRaceStats[index].getDeceleration() * timeElapsed / 1000.0f);
                } else {
                    speeds[index] = Math.min(nextAllowedSpeed[index], speeds[index] + acceleration * timeElapsed / 1000.0f);
                }
            } else if (raceLine.distanceFromStart[nextCorner[index].start] - raceLine.distanceFromStart[segments[index]]
                    + inSegPosition[index] > brakeDistance) {
                speeds[index] = Math.min(baseRaceStats[index].getMaxSpeed(), speeds[index] + acceleration * timeElapsed / 1000.0f);
            } else if (speeds[index] > nextAllowedSpeed[index]) {
                speeds[index] = Math.max(0.1f, speeds[index] - baseRaceStats[index].getDeceleration() * timeElapsed / 1000.0f);
            }
            float distanceTraveled = speeds[index] * timeElapsed / 1000.0f;
            // The race position takes the full distance even if the segment walk below stops at
            // the end of the line.
            racePositions[index] += distanceTraveled;
            float length;
            // The distance is carried across segment boundaries. Each pass subtracts what was left
            // of the current segment, and the remainder lands in a later segment.
            for (; distanceTraveled > 0.0; distanceTraveled -= length) {
                length = lengths[index][segments[index]] - inSegPosition[index];
                if (distanceTraveled > length) {
                    segments[index]++;
                    inSegPosition[index] = 0.0f;
                    if (aiAction && index == 0) {
                        for (int i = 0; i < raceLine.actions.length; i++) {
                            // The AI fires its entry boost on reaching an action's first segment,
                            // and its exit boost on reaching the action's last finish segment.
                            if (segments[index] == raceLine.actions[i][0].start) {
                                BoostEvent boostEvent;
                                if (raceLine.actions[i][0].type == 0) {
                                    boostEvent = BoostEvent.CORNER_ENTRY;
                                } else {
                                    boostEvent = BoostEvent.STRAIGHT_ENTRY;
                                }
                                activateBoost(index, boostEvent, aiActionQuality,
                                        raceLine.actions[i][raceLine.actions[i].length - 1].finish, ActionFeedback.UNKNOWN);
                            } else if (segments[index] == raceLine.actions[i][raceLine.actions[i].length - 1].finish) {
                                if (raceLine.actions[i][0].type == 0) {
                                    float driftLength = 0.0f;
                                    float finishSegment = raceLine.actions[i][raceLine.actions[i].length - 1].finish;
                                    for (int j = raceLine.actions[i][0].start; j < finishSegment; j++) {
                                        driftLength += lengths[index][j];
                                    }
                                    // A longer drift at lower speed scores higher. For example, 50
                                    // units at speed 20 with quality 1 gives 50 / 20 * 1 / 2.5 =
                                    // 1.0.
                                    float driftQuality = driftLength / speeds[index] * aiActionQuality / 2.5f;
                                    activateBoost(index, BoostEvent.CORNER_EXIT, aiActionQuality, 0, ActionFeedback.UNKNOWN);
                                    activateBoost(index, BoostEvent.DRIFT, driftQuality, 0, ActionFeedback.UNKNOWN);
                                } else {
                                    activateBoost(index, BoostEvent.STRAIGHT_EXIT, aiActionQuality, 0, ActionFeedback.UNKNOWN);
                                }
                            }
                        }
                    }
                    if (index == 1) {
                        for (int i = 0; i < raceLine.actions.length; i++) {
                            boolean postOccurred = false;
                            int actionIndex = i;
                            // At most one action zone is prepared or started per segment crossing.
                            // The loop stops at the first action that posts anything.
                            if (shouldPostPrepare(i)) {
                                sentPrepare = true;
                                final RaceLine.Action[] actions = raceLine.actions[i];
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bus.post(new PrepareActionZoneEvent(actions[0].type));
                                    }
                                });
                                postOccurred = true;
                            }
                            if (shouldPostAction(i)) {
                                // Marking the action consumed and clearing sentPrepare happen
                                // before the zone is armed, so the same action is not set up
                                // again.
                                raceLine.actions[i][0].consumed = true;
                                sentPrepare = false;
                                if (tutorialHelper != null) {
                                    tutorialHelper.reset();
                                }
                                final RaceLine.Action[] actions = raceLine.actions[i];
                                entryTimingQuality = 0.0f;
                                exitTimingQuality = 0.0f;
                                currentActionIndex = i;
                                entryZoneOptimalSegment = actions[0].start;
                                entryZoneOptimalPosition = raceLine.distanceFromStart[actions[0].start];
                                // Each zone spans the optimal position plus or minus the zone
                                // size, and it is armed by setting its state to 1.
                                entryZoneEarlyPosition = entryZoneOptimalPosition - calculateEntryExitZoneSize();
                                entryZoneLatePosition = entryZoneOptimalPosition + calculateEntryExitZoneSize();
                                entryState = 1;
                                exitZoneOptimalSegment = actions[actions.length - 1].finish;
                                exitZoneOptimalPosition = raceLine.distanceFromStart[actions[actions.length - 1].finish];
                                exitZoneEarlyPosition = exitZoneOptimalPosition - calculateEntryExitZoneSize();
                                exitZoneLatePosition = exitZoneOptimalPosition + calculateEntryExitZoneSize();
                                exitState = 1;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bus.post(new ActionsEvent(actions, actions[0].type));
                                    }
                                });
                                postOccurred = true;
                            }
                            if (postOccurred) {
                                break;
                            }
                        }
                        if (tutorialHelper != null) {
                            tutorialHelper.onAdvanceSimulationForUser();
                        }
                    }
                    // No segment past the second-to-last is ever entered.
                    if (segments[index] >= raceLine.segments - 1) {
                        break;
                    }
                } else {
                    inSegPosition[index] += distanceTraveled;
                }
            }
            if (index == 1) {
                // Audio is told the player's action index and exact position after every step,
                // whether or not a segment was crossed.
                audioHelper.updateActionPosition(currentActionIndex, segments[index], inSegPosition[index]);
            }
        }
    }

    // Signed difference between two angles in degrees, wrapped to [-180, 180)
    private float angleBetween(float from, float to) {
        float diff = to - from;
        return diff - (float) Math.floor((180.0f + diff) / 360.0f) * 360.0f;
    }

    // Maps a drift angle to a front wheel angle, counter-steering at larger drift angles
    private double getWheelAngle(double driftAngle) {
        float steeringMagnitude = 20.0f;
        float counterMagnitude = 40.0f;
        float turnMax = 15.0f;
        float counterMax = 30.0f;
        float diff = counterMax - turnMax;
        double angle = Math.abs(driftAngle);
        double direction = 0.0;
        if (angle != 0.0) {
            // A zero drift angle leaves the direction at 0, so the result is 0 with no division by
            // zero.
            direction = -driftAngle / angle;
        }
        if (angle < turnMax) {
            angle *= (double) (steeringMagnitude / turnMax);
        } else if (angle < counterMax) {
            angle = (steeringMagnitude + counterMagnitude) / diff * (angle - turnMax) + steeringMagnitude;
        } else {
            angle = -counterMagnitude;
            direction = 1.0;
        }
        return angle * direction;
    }
}
