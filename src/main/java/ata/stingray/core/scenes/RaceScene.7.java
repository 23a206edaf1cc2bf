package ata.stingray.core.scenes;

import android.os.Handler;
import android.support.v4.util.SimpleArrayMap;
import ata.stingray.core.race.v2.ActionRecord;
import ata.stingray.core.race.v2.PlayerFinishedRaceEvent;
import ata.stingray.core.race.v2.RaceAudioHelper;
import ata.stingray.core.race.v2.RaceFinishedEvent;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.resources.RaceStats;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.Quaternion;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.LightningRibbonController;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.ShatterGlassEmitter;
import com.squareup.otto.Bus;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

/**
 * Race scene for two cars: index 1 is the player and follows its own spline, index 0 is the ghost
 * and follows ghostSpline. Every per-car array is indexed the same way.
 */
public class RaceScene extends Scene {

        /** Gravitational acceleration. **/
        private static final float g = 9.8F;

        // tire spin variables

        private float tireSpinAngle;

        private LinkedList<ActionRecord> userActions;

        private RaceLine raceLine;
        private RaceLine.Spline ghostSpline;

        protected int nextShatterPoint;

        // race positions of both cars
        private float[] racePositions;

        // Base race stats
        private RaceStats baseRaceStats[];

        // current segment of each car.
        private int[] segments;

        //  Current position in segment.
        private float[] inSegPosition;

        // Speed of car.
        private float[] speeds;
        private float[] lastSpeeds;

        // keep track of who has finished the race.
        private boolean finished[];

        // or who has won it
        private boolean winner[];

        private float postRaceTime;

        // Finish time for each car.
        private float[] finishTime;

        private double accumulatedRaceTime;

        // Speed multiplier for the simulation.
        private float simulationSpeedFactor;

        protected float needlePosition;
        protected float smoothedNeedlePosition;
        private float balanceWheelCenterPosition;
        private boolean balanceWheelEnabled;
        private float[] drift;
        /**
         * Per-car history of recent drift values, newest at slot 0. Averaging over the window
         * smooths the front-wheel angle.
         */
        private float[][] avgDrift;
        private float[] lastAvgDrift;

        private float[] driftMissTargetDistance;
        private float[] driftMissDistance;

        private double _drift[];
        private double _spinTires[];
        private double _spinAndDrift[];
        private double _bodyRockQuat[];

        protected float[] smoothedDriftAngle;
        private boolean[] inDriftSection;
        private boolean[] inCornerMiddle;

        private double bodyAngularDampening;
        private double bodyAngularSpinginess;
        /**
         * Quaternions are stored as [x, y, z, w], as the later writes of sin into index 1 and cos
         * into index 3 show.
         */
        private double[][] bodyRockQuaternion;
        private double[][] bodyRestQuaternion;
        private double[][] bodyAngularVelocity;
        private double[] quaternionIdentity;

        // Splines and lengths for car positions.
        private RaceLine.Spline[] splines;
        private float[][] lengths;

        private Actor[] actors;
        protected ShatterGlassEmitter shatterGlassEmitter;
        Actor playerCar;
        private float playerCarTimeToTargetGlow;
        private float[] playerCarTargetGlowColor;
        private float[] playerCarGlowColor;
        private float[] userCarPosition;
        protected ArrayList<EffectTriggerMarker> shatterPoints;
        ArrayList<Actor> driftPads;
        ArrayList<Actor> driftEntryExitSigns;
        SimpleArrayMap<Integer, Boolean> driftIconIsHidden;
        private Handler handler;
        private Bus bus;
        private RaceAudioHelper audioHelper;
        private Actor finishLineActor;
        private float driftBobPhase;

        private ArrayList<FlashEffect> flashEffects;

        private boolean simulationStarted;

        private Random random;

        protected LightningRibbonController[] lightningRibbonControllers;
        private float lightningTimeLeft;
        private float[] lightningColor;

    private double[] _slerpDiff;
    private float driftAngleForAudio;

    /** our rpm that increases to where we need to be. **/
    private float rpmFinal;

        /**
         * animationFrame adds up dt from 0 since creation. The effect is dropped once it reaches
         * 370.
         */
        private class FlashEffect {
                Actor actor;
                float animationFrame;
                float flashR;
                float flashG;
                float flashB;

                float settleR;
                float settleG;
                float settleB;

                public FlashEffect(Actor actor, float flashR, float flashG, float flashB, float settleR, float settleG, float settleB) {
                        this.actor = actor;
                        this.animationFrame = 0f;

                        this.flashR = flashR;
                        this.flashG = flashG;
                        this.flashB = flashB;

                        this.settleR = settleR;
                        this.settleG = settleG;
                        this.settleB = settleB;
                }
        }

        /**
         * The trigger is tested at (x, y, z), but the shatter is emitted at (effectX, effectY,
         * effectZ), so the two can differ.
         */
        protected class EffectTriggerMarker {
                float x, y, z;
                float effectX, effectY, effectZ;
                float triggerRadius;

                public ArrayList<Actor> actorsToShow = new ArrayList<Actor>();
                public ArrayList<Actor> actorsToHide = new ArrayList<Actor>();

                public EffectTriggerMarker(float x, float y, float z, float effectX, float effectY, float effectZ) {
                        this.x = x;
                        this.y = y;
                        this.z = z;
                        this.effectX = effectX;
                        this.effectY = effectY;
                        this.effectZ = effectZ;
                        this.triggerRadius = 10f; // default trigger radius
                }
                public EffectTriggerMarker(float x, float y, float z, float effectX, float effectY, float effectZ, float triggerRadius) {
                        this.x = x;
                        this.y = y;
                        this.z = z;
                        this.effectX = effectX;
                        this.effectY = effectY;
                        this.effectZ = effectZ;
                        this.triggerRadius = triggerRadius;
                }
        }

        /**
         * Places, turns and animates car i from its spline position. Nothing happens once the car
         * is on the final segment, so its pose stays as last set.
         */
        private void updateActor(int i, float dt) {
                if (segments[i] < raceLine.segments - 1) {
                        float x = 0, y = 0, dx = 0, dy = 0, ddx = 0, ddy = 0;
                        int segment = segments[i];

                        float drift_compensation;
                        if(inSegPosition[i]-20.0f<0) {
                                drift_compensation=0;
                        } else {
                                drift_compensation=0;
                        }

                        RaceLine.Spline split;
                        // The ghost reads ghostSpline but still divides by lengths[0], so those
                        // lengths must match ghostSpline's segments.
                        if (i == 1) {
                                split = splines[i];
                        } else {
                                split = ghostSpline;
                        }

                        // t is the fraction of the current segment covered. It stays in [0, 1]
                        // only while inSegPosition is within the segment length.
                        float t; t = (inSegPosition[i]) / lengths[i][segment];

                        x = split.x[segment].getValue(t);
                        y = split.y[segment].getValue(t);

                        dx = split.x[segment].getDerivative(t);
                        dy = split.y[segment].getDerivative(t);

                        ddx = split.x[segment].getSecondDerivative(t);
                        ddy = split.y[segment].getSecondDerivative(t);

                        // 57.29577951308232 is 180/π. atan2(dx, dy) measures the heading from the
                        // spline's y axis: a tangent of (0, 1) gives 0 and (1, 0) gives -90
                        // degrees.
                        float r = (float)(-57.29577951308232 * Math.atan2((double)dx, (double)dy));
                        float dst = (float)Math.sqrt(dx*dx + dy*dy);
                        // A zero tangent is left as (0, 0) instead of being divided, so the
                        // sideways offset below is simply zero for this frame.
                        if (dst != 0) {
                                dx = dx / dst;
                                dy = dy / dst;
                        }

                        int direction = 0;
                        float outOfLineMagnitude = 0f;
                        for (int j = 0; j < raceLine.actions.length; j++) {
                                for (int k = 0; k < raceLine.actions[j].length; k++) {
                                        if (raceLine.actions[j][k].type == 0) {
                                                // If several corner actions cover the segment, the
                                                // last one in array order sets direction and
                                                // magnitude.
                                                if (segments[i] >= raceLine.actions[j][k].start && segments[i] <= raceLine.actions[j][k].finish) {
                                                        float cornerProgress = inSegPosition[i];
                                                        // Progress is the distance into this segment plus
                                                        // the full segments since the action started.
                                                        // Starting at segment 3 and now 4 units into segment
                                                        // 5, after segments of 10 and 12, gives 26 before
                                                        // dividing by the action length.
                                                        for (int l = raceLine.actions[j][k].start; l < segments[i]; l++) {
                                                                cornerProgress += lengths[i][l];
                                                        }

                                                        cornerProgress /= raceLine.actions[j][k].length;
                                                        cornerProgress = Math.min(1, Math.max(0, cornerProgress));
                                                        // This is a bell curve over the corner: progress 0
                                                        // or 1 gives 0, 0.25 gives 0.75 and 0.5 gives 1. The
                                                        // clamp keeps it within [0, 1].
                                                        outOfLineMagnitude = 1f - 4 * (cornerProgress - 0.5f) * (cornerProgress - 0.5f);
                                                        direction = raceLine.actions[j][k].direction;
                                                }
                                        }
                                }
                        }

                        if (inDriftSection[i]) {
                                for (int j = 0; j < raceLine.actions.length; j++) {
                                        for (int k = 0; k < raceLine.actions[j].length; k++) {
                                                if (raceLine.actions[j][k].type == 0) {
                                                        if (segments[i] >= raceLine.actions[j][k].start && segments[i] <= raceLine.actions[j][k].finish) {
                                                                float cornerProgress = inSegPosition[i];
                                                                for (int l = raceLine.actions[j][k].start; l < segments[i]; l++) {
                                                                        cornerProgress += lengths[i][l];
                                                                }

                                                                cornerProgress /= raceLine.actions[j][k].length;
                                                                // The factor is 1 before halfway and 4(p-1)² after
                                                                // it, e.g. 0.75 gives 0.25 and 1 gives 0. It is
                                                                // scaled by speed over radius and signed by
                                                                // direction. Progress is not clamped here.
                                                                double driftChange = ((cornerProgress < 0.5f) ? 1f : 2f * (cornerProgress - 1f) * (2f * (cornerProgress - 1f))) * 75f * speeds[i] / raceLine.actions[j][k].radius * raceLine.actions[j][k].direction * dt;

                                                                drift[i] += driftChange;
                                                        }
                                                }
                                        }
                                }

                                // smooth the needle towards its target position
                                float toNeedlePos = (float)(needlePosition - smoothedNeedlePosition);
                                smoothedNeedlePosition += toNeedlePos * 0.10 * 33.0 / dt;
                        } else {
                                // smooth to center drift angle
                                float toZeroDrift = (float) (0.5f - smoothedNeedlePosition);
                                smoothedNeedlePosition += toZeroDrift * 0.05 * 33.0 / dt;
                        }

                        // bleed off drift
                        drift[i] /= 1.1f * dt;

                        // average drift to smooth on tire spin
                        for (int j = avgDrift[i].length - 1; j > 0; --j) {
                                avgDrift[i][j] = avgDrift[i][j - 1];
                        }
                        avgDrift[i][0] = drift[i];

                        float avg = 0f;

                        for (int j = 0; j < avgDrift[i].length; ++j) {
                                avg += avgDrift[i][j];
                        }

                        avg /= avgDrift[i].length;
                        lastAvgDrift[i] = avg;

                        // The smoothing is frame-rate independent: at dt 100, 97% of the old
                        // distance is kept, and two steps of 50 give the same result.
                        float lerpValue = (float)Math.pow(0.97f, dt / 100f);
                        driftMissDistance[i] = lerpValue * driftMissDistance[i] + (1 - lerpValue) * driftMissTargetDistance[i];

                        // The offset follows the tangent's perpendicular (-dy, dx). It is zero
                        // outside corner actions because direction and magnitude stay 0 there.
                        float distForward = -driftMissDistance[i] * outOfLineMagnitude * (-dy * direction);
                        float distLeft = -driftMissDistance[i] * outOfLineMagnitude * (dx * direction);
                        // Spline units are scaled by 9 into world units. Spline x maps to negated
                        // world x and spline y to world z.
                        actors[i].setTranslate(-9f * x - distForward, 0f, 9f * y + distLeft);

                        // find the corner we're drifting through, if any
                        RaceLine.Corner cornerToUse = null;
                        boolean exitingCurrentCorner = false;
                        inCornerMiddle[i] = false;
                        // The last matching corner wins. Exiting starts once the segment reaches
                        // the corner's finish while still inside its drift window.
                        for (int j = 0; j < raceLine.corners.length; ++j) {
                                if (segments[i] >= raceLine.corners[j].driftStart && segments[i] <= raceLine.corners[j].driftFinish) {
                                        cornerToUse = raceLine.corners[j];
                                        inCornerMiddle[i] = (segments[i] >= cornerToUse.driftStart && segments[i] <= cornerToUse.driftFinish);
                                        if (segments[i] >= cornerToUse.finish) {
                                                exitingCurrentCorner = true;
                                        }
                                }
                        }

                        float targetAngle = 0.0f;
                        if (cornerToUse != null) {
                                float cornerLength = 0f;
                                for (int j = cornerToUse.start; j < cornerToUse.finish; j++) {
                                        cornerLength += lengths[i][j];
                                }

                                // Tighter and longer corners give bigger angles: radius 113.04 and
                                // length 100 give 20 + 10 = 30 degrees, signed against the corner
                                // direction and clamped to ±90.
                                targetAngle = ((float) (2260.8f / cornerToUse.radius + cornerLength / 10f)) * -cornerToUse.direction;
                                if (targetAngle > 90f) {
                                        targetAngle = 90f;
                                } else if (targetAngle < -90f) {
                                        targetAngle = -90f;
                                }

                                // On exit the target becomes 0, and the 0.07 blend below
                                // straightens the car faster than the 0.05 rate used on entry.
                                if (exitingCurrentCorner) {
                                        targetAngle = 0f;
                                }
                        }

                        // we're going to have two different smooth rates depending on whether or not we're an exiting situation.
                        if (exitingCurrentCorner) {
                                // These blends are applied once per call and do not depend on dt.
                                smoothedDriftAngle[i] = smoothedDriftAngle[i] * (0.93f) + targetAngle * (0.07f);
                        } else {
                                smoothedDriftAngle[i] = smoothedDriftAngle[i] * (0.95f) + targetAngle * (0.05f);
                        }

                        float driftRotate = smoothedDriftAngle[i];

                        // We're doing the whole rotation based on race line driving.
                        if (i == 1) {
                                // A needle at the wheel center adds no yaw. At a center of 0.5, a
                                // needle of 1.0 adds -45 degrees.
                                float distanceFromCenter = (smoothedNeedlePosition - balanceWheelCenterPosition);
                                float needleRotation = -90.0f * distanceFromCenter;
                                driftAngleForAudio = Math.abs(needleRotation);

                                // With the balance wheel off and outside any corner, needle and
                                // wheel center each move 40% toward 0.5 per call, e.g. 0.9 becomes
                                // 0.74. The extra yaw therefore decays to zero, and needleRotation
                                // is recomputed afterwards.
                                if (!balanceWheelEnabled && cornerToUse == null) {
                                        float toStraightAheadDrift = (0.5f - smoothedNeedlePosition);
                                        smoothedNeedlePosition += 0.4 * toStraightAheadDrift;

                                        // move our balance wheel to the center
                                        float toStraightAheadWheel = (0.5f - balanceWheelCenterPosition);
                                        balanceWheelCenterPosition += 0.4 * toStraightAheadWheel;

                                        needleRotation = -90.0f * (smoothedNeedlePosition - balanceWheelCenterPosition);
                                }
                                actors[i].setRotate(0, (r - driftRotate) + needleRotation, 0);
                        } else {
                                float calc = (ddx * dy - ddy * dx) / dst * 30.0f;
                                actors[i].setRotate(0, (r - driftRotate), 0);
                        }

                        // Animate tires
                        double quaternionAngle = getWheelAngle(lastAvgDrift[i]);

                        // The wheel angle is scaled by 33 over dt, so a step of 33 leaves it
                        // unchanged.
                        quaternionAngle *= (33.0 / dt);
                        // This is a half-angle quaternion about y: sin(θ/2) goes in y and cos(θ/2)
                        // in w, with θ in degrees, hence π/360.
                        _drift[1] = Math.sin(-Math.PI * quaternionAngle/360.0);
                        _drift[3] = Math.cos(-Math.PI * quaternionAngle/360.0);
                        // Tire roll is a rotation about x using the same half-angle form.
                        _spinTires[0] = Math.sin(Math.PI * tireSpinAngle / 360.0);
                        _spinTires[3] = Math.cos(Math.PI * tireSpinAngle / 360.0);
                        // Front wheels combine steering with roll, while back wheels only roll.
                        Quaternion.multiplyQQ(_spinAndDrift,0,_drift,0,_spinTires,0);

                        // The bone names must match the car model's skeleton, or the rotation has
                        // no target.
                        actors[i].setBoneRotation("wheel_front_left", _spinAndDrift);
                        actors[i].setBoneRotation("wheel_front_right", _spinAndDrift);
                        actors[i].setBoneRotation("wheel_back_left", _spinTires);
                        actors[i].setBoneRotation("wheel_back_right", _spinTires);

                        // rock the chassis according to acceleration and drift
                        float accelerationRatio = ((speeds[i] - lastSpeeds[i]) / (3.0f * dt));
                        if(accelerationRatio<0){
                                if(baseRaceStats[i].getDeceleration()!=0){
                                        accelerationRatio /= baseRaceStats[i].getDeceleration();
                                }else{
                                        accelerationRatio=0;
                                }
                        }else{
                                if(baseRaceStats[i].getAcceleration()!=0){
                                        accelerationRatio /= baseRaceStats[i].getAcceleration();
                                }else{
                                        accelerationRatio=0;
                                }
                        }
                        // With no acceleration and no drift this gives the identity (0, 0, 0, 1)
                        // before normalising.
                        float accelerationRatioSqrt = (float)Math.abs(Math.sqrt(1f - (accelerationRatio * accelerationRatio)));
                        _bodyRockQuat[0] = - accelerationRatio * 2.0f - 0.0f;
                        _bodyRockQuat[1] = 0.0;
                        _bodyRockQuat[2] = lastAvgDrift[i] / 10000.0f;
                        _bodyRockQuat[3] = accelerationRatioSqrt;
                        Quaternion.normalize(_bodyRockQuat,0);
                        // The rock impulse goes into the angular velocity first. The spring pull
                        // toward rest is added next, the result turns the chassis, and damping
                        // then applies to the next call. Reordering these changes the motion.
                        Quaternion.multiplyQQ(bodyAngularVelocity[i],0,bodyAngularVelocity[i],0,_bodyRockQuat,0);
                        // smooth it
                        Quaternion.slerpDiffQQ(_slerpDiff,0,bodyRockQuaternion[i],0,bodyRestQuaternion[i], 0, bodyAngularSpinginess);
                        Quaternion.multiplyQQ(bodyAngularVelocity[i],0,bodyAngularVelocity[i],0,_slerpDiff,0);
                        Quaternion.multiplyQQ(bodyRockQuaternion[i],0,bodyRockQuaternion[i],0,bodyAngularVelocity[i],0);
                        actors[i].setBoneRotation("chasis", bodyRockQuaternion[i]);
                        // dampen the angular velocity towards identity
                        Quaternion.slerpQQ(bodyAngularVelocity[i],0,bodyAngularVelocity[i],0, quaternionIdentity,0, bodyAngularDampening);
                }
        }

        public void updateSimulation(float dt) {
                // The gap is taken from the player's side and negated for the ghost.
                float posdiff = (racePositions[1] - racePositions[0]);

                // Both cars' stats use the positions from before this step's advance.
                updateRaceStats(dt, 1, posdiff);
                updateRaceStats(dt, 0, -posdiff);
                // right here to advance the simulation before even updating the game state.
                advanceSimulationForUser(1, simulationSpeedFactor, dt);
                advanceSimulationForUser(0, simulationSpeedFactor, dt);

                accumulatedRaceTime += simulationSpeedFactor * dt;

                // spin the tires
                tireSpinAngle += 5.0f * dt;

                // record the ghost's finish time once it crosses the line
                if (segments[0] >= raceLine.finishSegment && finished[0] == false) {
                        finished[0] = true;
                        finishTime[0] = getTime();
                        winner[0] = !finished[1];

                        // fade the ghost out once it has finished.
                        fadeGhost(0, 0f);
                }

                if (segments[1] >= raceLine.finishSegment && finished[1] == false) {
                        finished[1] = true;
                        finishTime[1] = getTime();
                        // The player wins ties and also wins whenever the ghost has not finished.
                        winner[1] = (!finished[0] || (finishTime[1] <= finishTime[0]));
                        // Events are posted through the handler so bus subscribers run on its
                        // thread. finishTime and winner are read when the runnable runs.
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                        bus.post(new PlayerFinishedRaceEvent(finishTime[1], winner[1]));
                                }
                        });
                }

                // postRaceTime counts down only after the player finishes. The cars keep animating
                // until it reaches 0.
                if (finished[1]) {
                        postRaceTime -= dt;
                }

                // Keep updating the cars until the post-race time has run out.
                boolean allFinished = (postRaceTime <= 0f);
                if (!allFinished) {
                        updateActor(1, dt);
                        updateActor(0, dt);
                } else {
                        // If the ghost hasn't finished, run its simulation to the finish line.
                        if (!finished[0]) {
                                // The ghost is fast-forwarded at speed 1 so RaceFinishedEvent
                                // always carries a ghost finish time. This loop ends only if
                                // advancing moves segments[0] forward.
                                while (segments[0] < raceLine.finishSegment) {
                                        setSimulationSpeed(1f);
                                        advanceSimulationForUser(0, 1f, dt);
                                        accumulatedRaceTime += simulationSpeedFactor * dt;
                                }
                                finished[0] = true;
                                finishTime[0] = getTime();
                        }
                        simulationStarted = false;
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                        bus.post(new RaceFinishedEvent(finishTime[1], finishTime[0], userActions));
                                }
                        });
                }

                // Engine RPM and audio follow the player only until the player finishes.
                if(!finished[1]) {
                        handler.post(new Runnable() {
                                @Override public void run() {
                                        updateRPM(); // update rpm of the engine on the handler's thread.
                                        audioHelper.updateRpm(rpmFinal);
                                }
                        });
                }
        }

        public void updatePreRaceAnimation(float dt) {
                // Each axis gets an offset in [0, 0.125), so the rumble only shifts the chassis
                // toward positive axes.
                float maxChassisRumbleDisplacement = 0.125f;
                actors[1].setBoneTranslate("chasis",
                        random.nextFloat() * maxChassisRumbleDisplacement,
                        random.nextFloat() * maxChassisRumbleDisplacement,
                        random.nextFloat() * maxChassisRumbleDisplacement);
        }

        public void updateDriftSigns(float dt) {
                float maxZRange = 5f;
                // Only the sign for the next shatter point bobs, by ±5 on y, with the phase
                // growing by 0.005 per unit of dt.
                driftBobPhase+=0.005f*dt;
                if(nextShatterPoint<driftEntryExitSigns.size()) {
                        driftEntryExitSigns.get(nextShatterPoint).setBoneTranslate("root", 0f, maxZRange * (float) Math.cos(driftBobPhase), 0);
                }
        }

        public void updateSpecialEffects(float dt) {
                /* Update player car glow color. */
                if (playerCarTimeToTargetGlow > 0) {
                        // Blending by dt over the time remaining reaches the target exactly when
                        // time runs out. With 100 left and dt 25 the color moves 25% of the way
                        // and 75 remains. The fraction is capped at 1 when dt overshoots.
                        float b = Math.min(1f, dt/playerCarTimeToTargetGlow);
                        playerCarTimeToTargetGlow = Math.max(0f, playerCarTimeToTargetGlow - dt);
                        for (int i = 0; i < 3; i++) {
                                playerCarGlowColor[i] = (1f - b) * playerCarGlowColor[i] + playerCarTargetGlowColor[i] * b;
                        }
                } else {
                        for (int i = 0; i < 3; i++) playerCarGlowColor[i] = playerCarTargetGlowColor[i];
                }
                playerCar.getComponent("body").setUniform("uGlowColor", UniformValue.tempInstance(playerCarGlowColor[0], playerCarGlowColor[1], playerCarGlowColor[2], 1.0f));
                // The extra body parts get the glow only when all three components exist.
                if (playerCar.getComponent("body_left") != null && playerCar.getComponent("body_right") != null && playerCar.getComponent("body_top") != null) {
                        playerCar.getComponent("body_top").setUniform("uGlowColor", UniformValue.tempInstance(playerCarGlowColor[0], playerCarGlowColor[1], playerCarGlowColor[2], 1.0f));
                        playerCar.getComponent("body_left").setUniform("uGlowColor", UniformValue.tempInstance(playerCarGlowColor[0], playerCarGlowColor[1], playerCarGlowColor[2], 1.0f));
                        playerCar.getComponent("body_right").setUniform("uGlowColor", UniformValue.tempInstance(playerCarGlowColor[0], playerCarGlowColor[1], playerCarGlowColor[2], 1.0f));
                }

                // Shatter points are used strictly in order. Only the next one is tested against
                // its radius, so later points cannot fire before it.
                if (nextShatterPoint < shatterPoints.size()) {
                        EffectTriggerMarker etm = shatterPoints.get(nextShatterPoint);
                        float diff_x = userCarPosition[0] - etm.x;
                        float diff_y = userCarPosition[1] - etm.y;
                        float diff_z = userCarPosition[2] - etm.z;

                        float distance = (float)Math.sqrt(diff_x * diff_x + diff_y * diff_y + diff_z * diff_z );

                        if (distance < etm.triggerRadius) {
                                shatterGlassEmitter.shatter(etm.effectX, etm.effectY, etm.effectZ);
                                for (int i = 0; i < etm.actorsToHide.size(); i++) {
                                        etm.actorsToHide.get(i).hideAllComponents();
                                }

                                for (int i = 0; i < etm.actorsToShow.size(); i++) {
                                        etm.actorsToShow.get(i).showAllComponents();
                                }

                                // mark this drift icon as hidden.
                                driftIconIsHidden.put(nextShatterPoint, true);

                                if (nextShatterPoint < driftPads.size()) {
                                        // Pads flash white and settle to dark blue, while the
                                        // finish line settles to black.
                                        flashEffects.add(new FlashEffect(driftPads.get(nextShatterPoint), 1f, 1f, 1f, 0f, 0f, 0.5f));
                                } else {
                                        flashEffects.add(new FlashEffect(finishLineActor, 1f, 1f, 1f, 0f, 0f, 0f));
                                }
                                nextShatterPoint++;
                        }
                }

                // toggle the player car smoke.
                setPlayerSmoke(inCornerMiddle[1]);

                // animate the flash effects
                for (int i = 0; i < flashEffects.size(); ++i) {
                        FlashEffect fe = flashEffects.get(i);
                        fe.animationFrame += dt;

                        // From 0 to 70 the color rises from black to the flash color. From 70 to
                        // 370 it blends into the settle color, so frame 220 is halfway.
                        if (fe.animationFrame < 70f) {
                                float b = fe.animationFrame / 70f;
                                fe.actor.modifyParameters("uColor", UniformValue.tempInstance(fe.flashR * b, fe.flashG * b, fe.flashB * b, 1f));
                        } else if (fe.animationFrame < 370f) {
                                float b = (fe.animationFrame - 70f) / 300f;
                                float r = fe.settleR * b + (1 - b) * fe.flashR;
                                float g = fe.settleG * b + (1 - b) * fe.flashG;
                                float bl = fe.settleB * b + (1 - b) * fe.flashB;
                                fe.actor.modifyParameters("uColor", UniformValue.tempInstance(r, g, bl, 1f));
                        }
                }

                // remove the finished effects.
                while (flashEffects.size() > 0 && !(flashEffects.get(0).animationFrame < 370f)) {
                        flashEffects.remove(0);
                }

                // Lightning runs only at VERY_HIGH quality or above and while time is left. The
                // loop expects at least 8 controllers.
                if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_HIGH) >= 0 && lightningTimeLeft > 0f && lightningRibbonControllers != null) {
                        lightningTimeLeft -= dt;

                        if (lightningTimeLeft < 0f) {
                                lightningTimeLeft = 0f;
                        }

                        for (int i = 0; i < 8; i++) {
                                if(!lightningRibbonControllers[i].isActive()) {
                                        // random direction for the bolt
                                        float theta = (float)(random.nextFloat() * Math.PI * 2.0);
                                        float phi = (float)(random.nextFloat() * Math.PI);
                                        float lightning_range = 80f;
                                        float ex = lightning_range * (float)(Math.sin(phi) * Math.cos(theta));
                                        float ey = lightning_range * (float)(Math.cos(phi));
                                        float ez = lightning_range * (float)(Math.sin(phi) * Math.sin(theta));

                                        // Bolt length falls in [100, 200).
                                        float length = 100f + 100f * random.nextFloat();
                                        lightningRibbonControllers[i].start(0f,15f,0f,ex,ey,ez,length, lightningColor[0], lightningColor[1], lightningColor[2]);
                                }
                        }
                }
        }
    }
