package ata.stingray.core.scenes;
import android.os.Handler;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;
import android.util.SparseArray;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.actors.DriftArrowActor;
import ata.stingray.core.race.v2.ActionRecord;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.race.v2.boost.Boost;
import ata.stingray.core.resources.RaceStats;
import ata.stingray.core.resources.techtree.BoostType;
import ata.stingray.racetrack.RaceTrack;
import ata.stingray.stargazer.StingSurfaceView;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.Transform;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.TrailActor;
import com.squareup.otto.Bus;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class RaceScene extends Scene {

    public static final String TAG = RaceScene.class.getCanonicalName();

    private double accumulatedRaceTime;
    private Bus bus;
    private String engineEvent;
    private RaceLine.Spline ghostSpline;
    private Handler handler;
    private RaceLine raceLine;
    private ArrayList<RaceTrack.RacePad> racepadLocations;
    private float rpmRedLine;
    private StingrayTechTree techTree;
    ArrayList<Actor> driftEntryExitSigns;
    ArrayList<Actor> driftPads;
    SimpleArrayMap<Integer, Boolean> driftIconIsHidden;

    // Balance wheel
    private Actor balanceWheel;
    private Actor balanceWheelNeedle;
    private float[] balanceWheelSafeColor;
    private float[] balanceWheelWarningColor;
    private float[] balanceWheelBadColor;
    private boolean balanceWheelDirtyFlag;

    private TrailActor[] trailActors;
    private RaceStats[] baseRaceStats;
    private float[][] carPosition;
    private int[] segments;
    private float[] racePositions;
    private RaceLine.Path[] paths;
    private RaceLine.Spline[] splines;
    private float[][] lengths;
    private float[] totalLengths;
    private float[] driftMissTargetDistance;
    private List<Boost>[] userBoosts;
    private SparseArray<DriftArrowActor> driftArrows;
    private float simulationSpeedFactor;
    private Scene.PostProcessEffect speedLinesPostProcess;
    private float[] playerCarColor;
    protected ArrayList<EffectTriggerMarker> shatterPoints;
    private StingSurfaceView stingSurfaceView;
    private LinkedList<ActionRecord> userActions;
    boolean componentsSortOrderDirtyFlag;


    /**
     * Each event reads its boost type from the tech tree at its declaration position plus one, so
     * CORNER_ENTRY uses type 1 and NO_ACTION uses type 7; reordering these constants without
     * updating activateBoost changes which type each event gets.
     */
    public static enum BoostEvent {
        CORNER_ENTRY,
        CORNER_EXIT,
        DRIFT,
        STRAIGHT_ENTRY,
        STRAIGHT_EXIT,
        STRAIGHT_BOOST,
        NO_ACTION;
    }

    public static enum ActionFeedback {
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
        MISSED_EXIT
    }

    /**
     * Creates and activates a boost for the given user and adds it to the user's boost list.
     * @param user index of user
     * @param event the kind of boost
     * @param quality quality of the boost: 0 (none) -> 1 (maximum)
     * @param finalSegment segment at which segment-bound boosts end
     * @param feedback how the action was judged
     */
    public void activateBoost(final int user, BoostEvent event, float quality, int finalSegment, ActionFeedback feedback) {
        Boost.OnDeactivateCallback callback = null;
        Boost boost = null; //What to add to the userBoosts list when we're all done

        final BoostType boost_type;
        switch(event) {
            case CORNER_ENTRY:
                // Only user 1 drives the on-screen car effects and gets a deactivate callback; for
                // any other user the callback stays null.
                if (user == 1) {
                    if (feedback != ActionFeedback.MISSED_ENTRY) {
                        setPlayerCharging(true);
                        setPlayerChargeSpawning(false);
                        setPlayerChargingIntensity(4, 1.0f);
                    }

                    callback = new Boost.OnDeactivateCallback() {
                        @Override
                        public void onDeactivate() {
                            if (user == 1) {
                                setPlayerCharging(false);
                            }
                        }
                    };
                }

                boost_type = techTree.getBoostType(1);
                boost = new Boost(user, boost_type, handler, bus);
                // Segment-bound activation: the boost lasts until the user reaches finalSegment,
                // not for a fixed time.
                boost.activate(quality, finalSegment, callback);
                break;

            case CORNER_EXIT:
                boost_type = techTree.getBoostType(2);
                boost = new Boost(user, boost_type, handler, bus);
                // Timed activation: it starts at the current race time and lasts
                // boost_type.duration seconds, converted to milliseconds (duration 1.5 gives
                // 1500).
                boost.activate(quality, (long) accumulatedRaceTime,
                        (long) (boost_type.duration * 1000), new Boost.OnDeactivateCallback() {
                    @Override
                    public void onDeactivate() {
                    }
                });
                break;

            case DRIFT:

                if (user == 1) {
                    if (quality > 0) {
                        // The glow fade and the trail fade use 1000 * quality ms, the same length
                        // as the drift boost below, so the visuals and the boost end together.
                        setPlayerTargetGlow(0,0,0,1000 * quality);
                        setPlayerChargeSpawning(true);
                        setPlayerExhaustFlame(true);
                        setSpeedLines(true);
                        setZoomBlur(1.0f);
                        trailActors[user].setFade(1);
                        fadeTrailActor(trailActors[user], false, 1000 * quality);
                    }

                    callback = new Boost.OnDeactivateCallback() {
                        @Override
                        public void onDeactivate() {
                            if (user == 1) {
                                setPlayerGlow(0, 0, 0);
                                setPlayerExhaustFlame(false);
                                setSpeedLines(false);
                                setTargetZoomBlur(0.0f);
                                setPlayerChargeSpawning(false);
                                trailActors[user].setFade(0);
                            }
                        }
                    };

                    // Only the player's drifts are recorded, at the player's current race
                    // position.
                    userActions.add(new ActionRecord(racePositions[1], "Drift", quality, 0));
                }

                boost_type = techTree.getBoostType(3);

                boost = new Boost(user, boost_type, handler, bus);
                // For a drift, quality sets the length, not the strength: the strength is fixed at
                // 1.0 and the duration is 1000 * quality ms, so quality 0.5 gives a 500 ms boost
                // and quality 0 gives a zero-length one.
                boost.activate(1.0f, (long) accumulatedRaceTime,
                        (long)(1000 * quality), callback);

                break;

            case STRAIGHT_ENTRY:
                if (user == 1) {
                    // An early straight entry still gets a boost, but without the charging, wind
                    // and glow effects.
                    if (feedback != ActionFeedback.EARLY_ENTRY) {
                        if (quality > 0) {
                            setPlayerChargingIntensity(1, 0.5f);
                            setPlayerCharging(true);
                            setPlayerWind(true);
                            setPlayerChargeSpawning(true);
                            setPlayerTargetGlow(playerCarColor[0],
                                    playerCarColor[1], playerCarColor[2], 3000);
                        }
                    }

                    // This callback has no user check of its own; it is only created inside the
                    // user == 1 branch.
                    callback = new Boost.OnDeactivateCallback() {
                        @Override
                        public void onDeactivate() {
                            setPlayerWind(false);
                            setPlayerChargeSpawning(false);
                            setPlayerCharging(false);
                            setPlayerGlow(0,0,0);
                        }
                    };
                }

                boost_type = techTree.getBoostType(4);

                boost = new Boost(user, boost_type, handler, bus);
                boost.activate(quality, finalSegment, callback);
                break;

            case STRAIGHT_EXIT:
                boost_type = techTree.getBoostType(5);

                boost = new Boost(user, boost_type, handler, bus);
                // The callback is still null at this point, so no deactivate work runs for this
                // boost.
                boost.activate(quality, (long) accumulatedRaceTime,
                        (long) (boost_type.duration*1000), callback);
                break;

            case STRAIGHT_BOOST:
                if (user == 1) {
                    if (quality > 0) {
                        setPlayerGlow(playerCarColor[0],playerCarColor[1], playerCarColor[2]);
                        setPlayerTargetGlow(0, 0, 0,1000 * quality);
                        setPlayerExhaustFlame(true);
                        setSpeedLines(true);
                        setZoomBlur(1.0f);
                        trailActors[user].setFade(1);
                        fadeTrailActor(trailActors[user], false, 1000 * quality);
                    }

                    callback = new Boost.OnDeactivateCallback() {
                        @Override
                        public void onDeactivate() {
                            setPlayerGlow(0, 0, 0);
                            setPlayerExhaustFlame(false);
                            setSpeedLines(false);
                            setTargetZoomBlur(0.0f);
                            trailActors[user].setFade(0);
                        }
                    };
                }

                boost_type = techTree.getBoostType(6);

                boost = new Boost(user, boost_type, handler, bus);
                boost.activate(quality, (long) accumulatedRaceTime,
                        (long) (boost_type.duration * 1000),
                        callback);
                break;

            case NO_ACTION:
                boost_type = techTree.getBoostType(7);

                boost = new Boost(user, boost_type, handler, bus);
                boost.activate(quality, (long) accumulatedRaceTime,
                        (long) (boost_type.duration * 1000), callback);
                break;
        }

        //if this is not a dummy, add it to the appropriate list.
        if(boost != null) {
            // Boosts are added here without taking the list lock that updateRaceStats holds while
            // it iterates.
            userBoosts[user].add(boost);
        }
    }


    public int getPlayerSegment() {return segments[1];}
    public float getProgress(int user) {
        //guarantee progress is at most 1
        return Math.min(1.0f, racePositions[user] / totalLengths[user]);
    }

    /**
     * Set the race line and the arrays dependent on it
     * @param raceLine the race line to drive on
     */
    public void setRaceLine(RaceLine raceLine) {
        this.raceLine = raceLine;
        // The line is updated before its path, spline, lengths and total are copied, so both users
        // read the refreshed values.
        this.raceLine.update();

        // Both users share the same path, spline and lengths objects; changes through one index
        // are visible through the other.
        paths[1] = raceLine.path;
        paths[0] = raceLine.path;
        splines[1] = raceLine.spline;
        splines[0] = raceLine.spline;
        ghostSpline = raceLine.ghostSpline;
        lengths[1] = raceLine.lengths;
        lengths[0] = raceLine.lengths;
        totalLengths[1] = raceLine.totalLength;
        totalLengths[0] = raceLine.totalLength;
        // Each user gets its own fresh 3-element position buffer.
        carPosition[1] = new float[3];
        carPosition[0] = new float[3];

    }


    public void setEngineSoundEvent(String gameEvent, float RPMRedLine) {
        this.engineEvent = gameEvent;
        this.rpmRedLine = RPMRedLine;
    }

    public void setRacePadLocations(ArrayList<RaceTrack.RacePad> racePadLocations) {
        this.racepadLocations = racePadLocations;
    }

    /**
     * Creates drift / straight icons. Enqueues them for hiding / showing at certain points.
     * Also creates shatter events, arrow meshes, and initializes the balance wheel.
     * @param driftSignForwardOffset how far in front of the corner the drift sign should be
     */
    public void generateDriftArrows(float driftSignForwardOffset) {
        try {
            Actor driftArrow = ModelManager.getInstance().loadActor("props_arrow.actor");

            int mPadNum = 0;
            // Preconditions: every action set is non-empty, each action has start <= finish, and
            // finish + 1 is a valid path index. actionSet[0] and the newest trigger marker are
            // read after the inner loops, and the heading reads point j + 1.
            for (RaceLine.Action[] actionSet : raceLine.actions) {
                DriftArrowActor driftArrowBatch = new DriftArrowActor(driftArrow);
                for (int i = 0; i < actionSet.length; i++) {
                    RaceLine.Action action = actionSet[i];
                    for (int j = action.start; j <= action.finish; j++) {

                        Transform arrowTransform = new Transform();
                        // Path coordinates become scene coordinates by scaling by 9, with x
                        // negated and path y used as scene z.
                        float arrow_x = -raceLine.path.x[j] * 9f;
                        float arrow_y = 0.09f;
                        float arrow_z = raceLine.path.y[j] * 9f;
                        float arrow_rx = 0;
                        // Heading in degrees, taken from the direction from point j to point j +
                        // 1.
                        float arrow_ry = (float) (-180 / Math.PI * Math.atan2((raceLine.path.x[j + 1] - raceLine.path.x[j]), (raceLine.path.y[j + 1] - raceLine.path.y[j])));
                        float arrow_rz = 0;
                        arrowTransform.setTranslate(arrow_x, arrow_y, arrow_z);
                        arrowTransform.setRotate(arrow_rx, arrow_ry, arrow_rz);
                        driftArrowBatch.addInstance(arrowTransform);

                        // The sign sits driftSignForwardOffset ahead along the heading, and the
                        // default pad position sits the same distance behind it.
                        float actor_x = driftSignForwardOffset * (float) Math.sin(arrow_ry * Math.PI / 180f);
                        float actor_y = 0f;
                        float actor_z = driftSignForwardOffset * (float) Math.cos(arrow_ry * Math.PI / 180f);

                        float padRotate = arrow_ry;
                        float padX = -driftSignForwardOffset * (float) Math.sin(padRotate * Math.PI / 180f);
                        float padY = -driftSignForwardOffset * (float) Math.cos(padRotate * Math.PI / 180f);
                        float padPosX = arrow_x + padX;
                        float padPosZ = arrow_z + padY;

                        float scaleX = 10f;

                        // Use the race pad placement from the track data when available
                        if (racepadLocations != null && mPadNum < racepadLocations.size()) {

                            RaceTrack.RacePad racePad = racepadLocations.get(mPadNum);

                            // Track pad rotation is in radians. It is converted to degrees to
                            // match arrow_ry.
                            padRotate = (float) (180 / Math.PI * racePad.rotation);

                            padX = calculateEntryExitZoneSize() * 24 / 8.88f * (float) Math.sin(padRotate * Math.PI / 180f);
                            padY = calculateEntryExitZoneSize() * 24 / 8.88f * (float) Math.cos(padRotate * Math.PI / 180f);

                            padPosX = racePad.x + padX;
                            padPosZ = racePad.y + padY;

                            // Pad width is scaled relative to 96 units; a 192-wide pad gives
                            // scaleX 2.
                            scaleX = (racePad.width / 96f);
                        }

                        // Entry pad and sign only at the start of the first action in the set.
                        // Exit pad and sign only at the finish of the last action. A set of one
                        // action whose start equals its finish gets both at the same point.
                        if (j == action.start && i == 0) {

                            Actor driftPad = ModelManager.getInstance().loadActor("drift_driftpad.actor");

                            driftPad.setTranslate(padPosX, 0.5f, padPosZ);
                            driftPad.setRotate(0, padRotate, 0);
                            driftPad.setScale(scaleX, 1.0f, calculateEntryExitZoneSize() / 8.88f);

                            mPadNum++;

                            driftPads.add(driftPad);
                            addActor(driftPad);

                            Actor driftGuide;
                            // Type 1 gets the straight sign; every other type gets the drift sign.
                            if (action.type == 1) { // Straight line action
                                driftGuide = ModelManager.getInstance().loadActor("drift_straightsign.actor");
                            } else if (action.type == 0) {
                                driftGuide = ModelManager.getInstance().loadActor("drift_driftsign.actor");
                            } else {
                                driftGuide = ModelManager.getInstance().loadActor("drift_driftsign.actor");
                            }
                            driftGuide.setTranslate(arrow_x + actor_x, 13 + actor_y, arrow_z + actor_z);
                            driftGuide.setRotate(0, 180 + arrow_ry, 0);
                            // The key is the index the sign is about to occupy in
                            // driftEntryExitSigns, so keys and list positions stay aligned.
                            driftIconIsHidden.put(driftEntryExitSigns.size(), false);
                            driftEntryExitSigns.add(driftGuide);
                            addActor(driftGuide);

                            // Enqueue the hide/show events upon entry to previous corner
                            EffectTriggerMarker effectTriggerMarker =
                                    new EffectTriggerMarker(arrow_x, 0, arrow_z,
                                            arrow_x + actor_x, 13 + actor_y, arrow_z + actor_z);
                            effectTriggerMarker.actorsToHide.add(driftGuide);
                            // Passing this marker hides its own sign and the pad before the one
                            // just added, so the pad the car has just driven over disappears.
                            if (driftPads.size() >= 2) {
                                effectTriggerMarker.actorsToHide.add(driftPads.get(driftPads.size() - 2));
                            }
                            shatterPoints.add(effectTriggerMarker);

                            //hide the pad and sign until an earlier trigger shows them
                            if(shatterPoints.size() >= 4) {
                                shatterPoints.get(shatterPoints.size() - 4).actorsToShow.add(driftPad);
                                shatterPoints.get(shatterPoints.size() - 4).actorsToShow.add(driftGuide);
                                // hide the ones we don't want currently shown
                                driftPad.hideAllComponents();
                                driftGuide.hideAllComponents();
                            }
                        }

                        if (j == action.finish && i == (actionSet.length - 1)) {
                            Actor driftPad = ModelManager.getInstance().loadActor("drift_driftpad.actor");

                            // The exit pad is pulled back by half of the pad offset.
                            padPosX -= 0.5f * padX;
                            padPosZ -= 0.5f * padY;

                            driftPad.setTranslate(padPosX, 0.5f, padPosZ);
                            driftPad.setRotate(0, padRotate, 0);
                            driftPad.setScale(scaleX, 1.0f, calculateEntryExitZoneSize() / 8.88f);

                            mPadNum++;

                            driftPads.add(driftPad);
                            addActor(driftPad);

                            Actor actor_1 = ModelManager.getInstance().loadActor("drift_exitsign.actor");

                            actor_1.setTranslate(arrow_x + actor_x, 13 + actor_y, arrow_z + actor_z);
                            actor_1.setRotate(0, 180 + arrow_ry, 0);
                            driftIconIsHidden.put(driftEntryExitSigns.size(), false);

                            driftEntryExitSigns.add(actor_1);
                            addActor(actor_1);

                            // Enqueue the hide/show events upon entry to previous corner
                            EffectTriggerMarker effectTriggerMarker =
                                    new EffectTriggerMarker(arrow_x, 0, arrow_z,
                                            arrow_x + actor_x, 13 + actor_y, arrow_z + actor_z);
                            effectTriggerMarker.actorsToHide.add(actor_1);
                            if (driftPads.size() >= 2) {
                                effectTriggerMarker.actorsToHide.add(driftPads.get(driftPads.size() - 2));
                            }
                            shatterPoints.add(effectTriggerMarker);

                            //hide the pad and sign until an earlier trigger shows them
                            if (shatterPoints.size() >= 4) {
                                shatterPoints.get(shatterPoints.size() - 4).actorsToShow.add(driftPad);
                                shatterPoints.get(shatterPoints.size() - 4).actorsToShow.add(actor_1);
                                // hide the ones we don't want currently shown
                                driftPad.hideAllComponents();
                                actor_1.hideAllComponents();
                            }
                        }
                    }
                }

                driftArrowBatch.setRenderPriority(100000);
                driftArrowBatch.generateMesh();
                driftArrowBatch.modifyParameters("color",new UniformValue(0.902f, 0.902f, 0.902f));
                addActor(driftArrowBatch);
                // Keyed by the first action's start index; two sets with the same start would
                // leave only the later batch here.
                driftArrows.put(actionSet[0].start, driftArrowBatch);

                //hide the arrow on initialization.
                shatterPoints.get(shatterPoints.size() - 1).actorsToHide.add(driftArrowBatch);
                if(shatterPoints.size() >= 3) {
                    shatterPoints.get(shatterPoints.size() - 3).actorsToShow.add(driftArrowBatch);
                    driftArrowBatch.hideAllComponents();
                }
            }

            // Setup finish marker (directly after last target index on line)
            int j = raceLine.finishSegment + 1;
            float finishX = -raceLine.path.x[j] * 9f;
            float finishZ = raceLine.path.y[j] * 9f;
            float finishY = 10.0f; // This is how high the sign should show up
            float actor_1_ry = (float) (-180 / Math.PI * Math.atan2(
                    (raceLine.path.x[j + 1] - raceLine.path.x[j]),
                    (raceLine.path.y[j + 1] - raceLine.path.y[j])));

            float actor_1_x = driftSignForwardOffset * (float) Math.sin(actor_1_ry * Math.PI / 180f);
            float actor_1_z = driftSignForwardOffset * (float) Math.cos(actor_1_ry * Math.PI / 180f);

            EffectTriggerMarker effectTriggerMarker =
                    new EffectTriggerMarker(finishX, 0, finishZ,
                            finishX + actor_1_x, finishY, finishZ + actor_1_z, 20f);
            shatterPoints.add(effectTriggerMarker);

            balanceWheel = ModelManager.getInstance().loadActor("balance_bar.actor");
            balanceWheelNeedle = ModelManager.getInstance().loadActor("balance_bar_needle.actor");
            balanceWheel.setScale(0.01f, 0.01f, 0.01f);
            balanceWheelNeedle.setScale(0.01f,0.01f,0.01f);
            addActor(balanceWheel);
            addActor(balanceWheelNeedle);

            // The colour arrays each need at least four components.
            balanceWheel.modifyParameters("safeColor",
                    UniformValue.tempInstance(
                            balanceWheelSafeColor[0],
                            balanceWheelSafeColor[1],
                            balanceWheelSafeColor[2],
                            balanceWheelSafeColor[3]
                    ));

            balanceWheel.modifyParameters("warnColor",
                    UniformValue.tempInstance(
                            balanceWheelWarningColor[0],
                            balanceWheelWarningColor[1],
                            balanceWheelWarningColor[2],
                            balanceWheelWarningColor[3]
                    ));

            balanceWheel.modifyParameters("badColor",
                    UniformValue.tempInstance(
                            balanceWheelBadColor[0],
                            balanceWheelBadColor[1],
                            balanceWheelBadColor[2],
                            balanceWheelBadColor[3]
                    ));

            // Set after the balance wheel actors are added, so the flagged work sees them.
            balanceWheelDirtyFlag = true;
            componentsSortOrderDirtyFlag = true;

        } catch (AssetLoadException ex) {
            // A failed load stops generation part way. Actors, pads and markers created before the
            // failure stay in the scene.
            Log.wtf(TAG, "Could not load drift arrows", ex);
        }
    }


    /**
     * Updates boost timers. Also handles multipling
     * the base stats by applicable boost multipliers.
     * @param dt			duration of frame
     * @param user			index of user
     * @param positionOffset	unused here
     */
    private void updateRaceStats(float dt, int user, float positionOffset) {
        //all multipliers default to 1 (no boost)
        float topspeedMult = 1.0f;
        float accelMult = 1.0f;
        float deceMult = 1.0f;
        float skidpadMult = 1.0f;

        //lock so these won't be edited while iterating
        synchronized(userBoosts[user]) {
            ListIterator<Boost> iter = userBoosts[user].listIterator();
            Boost boost;

            while (iter.hasNext()) {
                boost = iter.next();
                //if the boost is over, remove it.
                if (!boost.updateState((long) accumulatedRaceTime, segments[user])) {
                    iter.remove();
                } else { //if the boost is not over, add its multiplers to the totals.
                    // Boost multipliers add on top of the base of 1: two active boosts giving 0.2
                    // and 0.3 produce 1.5, not 1.2 × 1.3.
                    topspeedMult += boost.getMaximumSpeedMultipler();
                    accelMult += boost.getAccelerationMultiplier();
                    deceMult += boost.getDecelerationMultiplier();
                    skidpadMult += boost.getSkidpadMultiplier();

                    float percent = boost.getPercentageFinished();
                    // full opacity until 70% finished, then fade out
                    float opacity = (percent < 0.7) ? 1 : Math.max(3.8f - 4.0f * percent, 0);

                    speedLinesPostProcess.fullscreenShaderQuad.setUniform("uOpacity",
                            UniformValue.tempInstance(opacity));
                }
            }
        }

        // Multipliers are recomputed from scratch every frame, so an expired boost's effect is
        // gone on the frame it is removed.
        baseRaceStats[user].setMultipliers(accelMult, deceMult, skidpadMult, topspeedMult);
    }

    public float getTime() {
        return getAccumulatedRaceTime() * 1.0f;
    }

    /**
     * @return accumulated race time
     */
    private float getAccumulatedRaceTime() {
        return (float) accumulatedRaceTime;
    }

    /**
     * Adjust the speed of the simulation.
     * @param factor simulation speed multiplier
     */
    public void setSimulationSpeed(float factor) {
        simulationSpeedFactor = factor;
        if(stingSurfaceView != null) {
            // Any factor below 1 switches the renderer to an accumulation of 0.1. Normal or faster
            // speed uses 1.0.
            if (factor >= 1) {
                stingSurfaceView.getRenderer().setAccumulation(1.0f);
            } else {
                stingSurfaceView.getRenderer().setAccumulation(0.1f);
            }
        }
    }

    /**
     * Sets the drift miss target distance for a user.
     * @param user user index
     * @param distance the miss target distance
     */
    public void setDriftMissDistance(int user, float distance) {
        driftMissTargetDistance[user] = distance;
    }

    /** Get braking distance required to reach {@code allowed_speed}
     * @param cur_speed Speed of the vehicle
     * @param allowed_speed The speed the curve can be taken at
     * @param Deceleration of vehicle
     * @return Amount of distance required to achieve {@code allowed_speed}
     */
    private float getBrakeDistance(float cur_speed, float allowed_speed, float Deceleration) {
        // From v² = u² + 2ad: speed 30 down to 10 at deceleration 4 needs (900 - 100) / 8 = 100.
        // The result is negative when cur_speed is below allowed_speed.
        return ((cur_speed * cur_speed) - (allowed_speed * allowed_speed)) / (2.0f * Deceleration);
    }

    /** Get the speed at which the given corner can be taken with the given skidpad.
     * @param user The user index
     * @param cornerindex The index of the corner
     * @param skidpad_sq the skidpad value
     * @return speed
     */
    private float getAllowedSpeed(int user, int cornerindex, float skidpad_sq) {
        float curveRadius = raceLine.corners[cornerindex].radius;
        // sqrt(radius × skidpad): radius 100 and skidpad 4 give 20, then scaled by
        // RaceStats.SPEED_MULTIPLIER.
        return (float) Math.sqrt(curveRadius * skidpad_sq) * RaceStats.SPEED_MULTIPLIER;
    }


    /**
     * Represents an event (shatter event, drift event, etc.) contained in the track
     * that is triggered when a particular player passes a particular point
     */
    protected class EffectTriggerMarker {
        float x, y, z;
        float triggerRadius;
        float effectX, effectY, effectZ;
        public ArrayList<Actor> actorsToShow = new ArrayList<Actor>();
        public ArrayList<Actor> actorsToHide = new ArrayList<Actor>();

        public EffectTriggerMarker(float posX, float posY, float posZ,
                                   float effectPosX, float effectPosY, float effectPosZ) {

            x = posX; y = posY; z = posZ;
            effectX = effectPosX; effectY = effectPosY; effectZ = effectPosZ;
            // Default trigger radius. The finish marker passes its own radius instead.
            triggerRadius = 10.0f;
        }

        public EffectTriggerMarker(float posX, float posY, float posZ,
                                   float effectPosX, float effectPosY, float effectPosZ,
                                   float radius) {

            x = posX; y = posY; z = posZ;
            effectX = effectPosX; effectY = effectPosY; effectZ = effectPosZ;
            triggerRadius = radius;
        }
    }
}
