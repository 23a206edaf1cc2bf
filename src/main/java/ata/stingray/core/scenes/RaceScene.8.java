package ata.stingray.core.scenes;

import android.opengl.Matrix;
import android.os.Handler;
import android.support.v4.util.SimpleArrayMap;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.RaceAudioHelper;
import ata.stingray.stargazer.common.FullscreenShaderQuad;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.Quaternion;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.BoneTrailActor;
import ata.stingray.stargazer.objects.ChargeGlowEffect;
import ata.stingray.stargazer.objects.ExhaustRibbonController;
import ata.stingray.stargazer.objects.ParticleSystemActor;
import ata.stingray.stargazer.objects.RibbonTrailActor;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.ShatterGlassEmitter;
import ata.stingray.stargazer.objects.SkidTrailActor;
import ata.stingray.stargazer.objects.SmokeParticleEmitter;
import ata.stingray.stargazer.objects.TrailActor;
import ata.stingray.stargazer.objects.WindRibbonController;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Scene that renders a race: the cars, the camera that follows the player,
 * the balance wheel and the player's special effects.
 */
public class RaceScene extends Scene {
    private static final String[] CAR_LIGHTED_COMPONENTS = {
            "body", "body_left", "body_right", "body_top", "windshield"
    };
    public static final String[] CAR_BRAKELIGHT_COMPONENTS = {
            "lights"
    };

    private RaceAudioHelper audioHelper;
    private Handler handler;
    protected ShatterGlassEmitter shatterGlassEmitter;

    // -----------------------------------------------------
    // Simulation state vars and the simulation update
    private float accumulatedDT = 0.0f;

    private Actor balanceWheel;
    private Actor balanceWheelNeedle;

    // internal balance wheel state
    private float balanceWheelNeedlePosition;
    private float balanceWheelCenterPosition;

    private float balanceWheelNeedlePositionSmooth;
    private float balanceWheelCenterPositionSmooth;

    private float balanceWheelSafeSize;
    private float balanceWheelWarnSize;
    private float[] balanceWheelSafeColor;
    private float[] balanceWheelWarningColor;
    private float[] balanceWheelBadColor;

    private float balanceWheelSize;
    private float balanceWheelTargetSize;
    private BalanceBarController.NeedleZone balanceWheelNeedleZone;

    private boolean balanceWheelDirtyFlag; // for uniform updates

    /**
     * Indexed by car number, like carIsGhost, carTransparency and carDesiredTransparency.
     */
    private Actor[] actors; // the cars on the race track.

    // where each car is located. Each car is sitting in a segment with
    // a position 'in segment' and a length of that segment.
    // use 'lengths' to determine how far along the race track they are.
    private int[] segments;
    private float[] inSegPosition;
    private float[][] lengths;

    private float simulationSpeedFactor;

    // -----------------------------------------------------
    // Scene mechanics
    private float[] userCarPosition;
    private float cameraLookAheadDistance;
    private float cameraDistanceFromCar;
    private float cameraHeightFromCar;
    private float cameraAngleRubberBanding;
    private float cameraTargetRubberBanding;
    private float[] currentCameraPosition;

    private Scene.PostProcessEffect zoomBlurPostProcess;
    private boolean speedLinesEnabled;
    private float zoomBlurIntensity;
    private float zoomBlurTargetIntensity;

    private SmokeParticleEmitter playerSmokeEmitter;

    private WindRibbonController playerWindRibbonA;
    private WindRibbonController playerWindRibbonB;
    private WindRibbonController playerWindRibbonC;
    private WindRibbonController playerWindRibbonD;
    private WindRibbonController playerWindRibbonE;
    private WindRibbonController playerWindRibbonF;

    private ChargeGlowEffect playerChargeEffect;

    private ArrayList<ExhaustRibbonController> playerExhaustControllers;
    private ArrayList<BoneTrailActor> playerBrakeLights;

    private SkidTrailActor playerSkidMarker;

    private float[] playerCarGlowColor;
    private float[] playerCarTargetGlowColor;
    private float playerCarTimeToTargetGlow;
    private float[] playerCarColor;

    protected boolean[] carIsGhost;
    protected float[] carTransparency;
    protected float[] carDesiredTransparency;

    private float lightningTimeLeft;
    private float[] lightningColor;

    private boolean isUpdating;

    FullscreenShaderQuad skyShader;
    private float[] inverseProjectionMatrix;
    private float[] viewProjectionMatrix;
    Actor playerCar;

    private boolean simulationStarted;

    // scratch space vars
    private float[] _vecToLight;
    private int[] _updateGhostCarUserSet;
    private double[] _balanceWheelQuaternionSpin;
    private double[] _balanceWheelQuaternionTilt;
    private double[] _balanceWheelQuaternionToCamera;
    private double[] _balanceWheelOrientationQuat;
    private double[] _balanceWheelFinalQuat;
    boolean componentsSortOrderDirtyFlag;

    // skid audio state, toggled through the handler
    private boolean isSkidAudioEnabled;
    private Runnable enableSkidAudio;
    private Runnable disableSkidAudio;


    /**
     * Copies the first three colour entries, so the caller's array needs at least three, and later
     * changes to it don't reach the light. y is compared with the car's z.
     */
    protected class LightSource {
        float[] color = {1, 1, 1};
        float x, y, intensity;

        public LightSource(float x, float y, float intensity, float[] color) {
            this.x = x;
            this.y = y;
            this.intensity = intensity;
            for (int i = 0; i < 3; i++) {
                this.color[i] = color[i];
            }
        }
    }

    /**
     * Only the horizontal plane counts here: the light's y is compared with the car's z (index 2),
     * and the light direction gets a fixed height of 30 instead of a measured one.
     */
    public void updateLighting(float dt) {
        LightSource nearestLight = getNearestLightSource(userCarPosition[0], userCarPosition[2]);
        if (nearestLight != null) {
            _vecToLight[0] = nearestLight.x - userCarPosition[0];
            _vecToLight[1] = nearestLight.y - userCarPosition[2];

            float distance = (float) Math.sqrt(_vecToLight[0] * _vecToLight[0] +
                _vecToLight[1] * _vecToLight[1]);
            // Distances under 1 are treated as 1, so a car right on top of the light neither
            // divides by zero nor gets a huge boost.
            if (distance < 1) distance = 1;
            float attenuation = nearestLight.intensity / distance;
            // Attenuation is intensity / distance, capped at 1. For example, intensity 5 at
            // distance 10 gives 0.5; at distance 2 it gives 2.5, which is capped to 1.
            if (attenuation > 1) attenuation = 1;

            // Components missing from this car model are skipped, so a car without a "body_top"
            // still gets lit on the rest.
            for (int i = 0; i < CAR_LIGHTED_COMPONENTS.length; i++) {
                if (playerCar.getComponent(CAR_LIGHTED_COMPONENTS[i]) != null) {
                    playerCar.getComponent(CAR_LIGHTED_COMPONENTS[i]).setUniform("uLightDir2",
                        UniformValue.tempInstance(_vecToLight[0], 30, _vecToLight[1]));
                    playerCar.getComponent(CAR_LIGHTED_COMPONENTS[i]).setUniform("uLightCol2",
                        UniformValue.tempInstance(
                            nearestLight.color[0] * attenuation,
                            nearestLight.color[1] * attenuation,
                            nearestLight.color[2] * attenuation
                        )
                    );
                }
            }
        }
    }

    /**
     * Only the cars listed in _updateGhostCarUserSet are touched, and only when they are ghosts.
     * Transparency keeps easing even when the actor is null.
     */
    public void updateGhostCar(float dt) {
        Actor actor;
        for (int i = 0; i < _updateGhostCarUserSet.length; i++) {
            int user = _updateGhostCarUserSet[i];
            if (carIsGhost[user]) {
                actor = actors[user];
                // This runs once per fixed step, so the easing rate follows frameTime, not dt.
                // Going from 1 toward 0 reaches about 0.5 after 69 steps (0.99^69 ≈ 0.50).
                carTransparency[user] = 0.99f * carTransparency[user] +
                    0.01f * carDesiredTransparency[user]; // ease toward the desired transparency

                if (actor != null) {
                    actor.modifyParameters("transparency", UniformValue.tempInstance(carTransparency[user]));
                }
            }
        }
    }

    public void updateBalanceWheel(float dt) {
        if (balanceWheel == null || balanceWheelNeedle == null) {
            return;
        }

        balanceWheelSize = 0.7f * balanceWheelSize + 0.3f * balanceWheelTargetSize;
        balanceWheelCenterPositionSmooth = 0.5f * balanceWheelCenterPositionSmooth + 0.5f * balanceWheelCenterPosition;
        balanceWheelNeedlePositionSmooth = 0.5f * balanceWheelNeedlePositionSmooth + 0.5f * balanceWheelNeedlePosition;

        // A null zone makes this switch throw a NullPointerException, so the zone must be set
        // before the wheel exists. Every zone uses the same 0.5 scale with a different offset.
        switch (balanceWheelNeedleZone) {
            case GOOD:
                balanceWheelNeedle.modifyParameters("scaleOffset", UniformValue.tempInstance(0.5f, 0.5f, 0.0f, 0.0f));
                break;
            case WARNING:
                balanceWheelNeedle.modifyParameters("scaleOffset", UniformValue.tempInstance(0.5f, 0.5f, 0.5f, 0.0f));
                break;
            case BAD:
                balanceWheelNeedle.modifyParameters("scaleOffset", UniformValue.tempInstance(0.5f, 0.5f, 0.0f, 0.5f));
                break;
        }

        // place the wheel and needle above the player's car
        balanceWheel.setTranslate(userCarPosition[0], 10.0f, userCarPosition[2]);
        balanceWheel.setScale(balanceWheelSize, balanceWheelSize, balanceWheelSize);

        // 0.1 higher than the wheel, so the needle never shares its height.
        balanceWheelNeedle.setTranslate(userCarPosition[0], 10.1f, userCarPosition[2]);
        balanceWheelNeedle.setScale(balanceWheelSize, balanceWheelSize, balanceWheelSize);

        // update the "to camera" quaternion
        float dx = userCarPosition[0] - camera[0];
        float dy = userCarPosition[2] - camera[2];
        // This is the camera's heading around the vertical axis, measured in the ground plane (x
        // and z).
        double ux = -Math.atan2(dy, dx);

        // get the ideal configuration for the "needle wheel", including the necessary "sticking out with the camera" quality
        _balanceWheelQuaternionSpin[1] = Math.sin(Math.PI/2 * (0.5 - balanceWheelNeedlePositionSmooth));
        _balanceWheelQuaternionSpin[3] = Math.cos(Math.PI/2 * (0.5 - balanceWheelNeedlePositionSmooth));

        // The tilt grows with the wheel's size: angle = 1.0995574 * size / 4, and half of it goes
        // into the quaternion. Indices 1 and 2 must stay zero.
        _balanceWheelQuaternionTilt[0] = Math.sin(1.0995574f * balanceWheelSize / 4.0f / 2.0);
        _balanceWheelQuaternionTilt[3] = Math.cos(1.0995574f * balanceWheelSize / 4.0f / 2.0);

        _balanceWheelQuaternionToCamera[1] = Math.sin((3.0 * Math.PI/2 + ux) / 2);
        _balanceWheelQuaternionToCamera[3] = Math.cos((3.0 * Math.PI/2 + ux) / 2);

        // The camera-facing and tilt part is shared by the needle and the wheel. Only the spin
        // differs between them.
        Quaternion.multiplyQQ(_balanceWheelOrientationQuat, 0, _balanceWheelQuaternionToCamera, 0, _balanceWheelQuaternionTilt, 0);
        Quaternion.multiplyQQ(_balanceWheelFinalQuat, 0, _balanceWheelOrientationQuat, 0, _balanceWheelQuaternionSpin, 0);

        balanceWheelNeedle.setBoneRotation("root", _balanceWheelFinalQuat);

        // get the ideal configuration for the center wheel, including the necessary "sticking out with the camera" quality
        _balanceWheelQuaternionSpin[1] = Math.sin(Math.PI/2 * (0.5 - balanceWheelCenterPositionSmooth));
        _balanceWheelQuaternionSpin[3] = Math.cos(Math.PI/2 * (0.5 - balanceWheelCenterPositionSmooth));

        Quaternion.multiplyQQ(_balanceWheelFinalQuat, 0, _balanceWheelOrientationQuat, 0, _balanceWheelQuaternionSpin, 0);

        balanceWheel.setBoneRotation("root", _balanceWheelFinalQuat);

        // The colour and width uniforms are pushed only after they change, and the flag is cleared
        // so later frames skip them.
        if (balanceWheelDirtyFlag) {
            balanceWheel.modifyParameters("greenWidth", UniformValue.tempInstance(balanceWheelSafeSize));
            balanceWheel.modifyParameters("yellowWidth", UniformValue.tempInstance(balanceWheelWarnSize));
            balanceWheel.modifyParameters("safeColor", UniformValue.tempInstance(
                balanceWheelSafeColor[0],
                balanceWheelSafeColor[1],
                balanceWheelSafeColor[2],
                balanceWheelSafeColor[3]
            ));
            balanceWheel.modifyParameters("warnColor", UniformValue.tempInstance(
                balanceWheelWarningColor[0],
                balanceWheelWarningColor[1],
                balanceWheelWarningColor[2],
                balanceWheelWarningColor[3]
            ));
            balanceWheel.modifyParameters("badColor", UniformValue.tempInstance(
                balanceWheelBadColor[0],
                balanceWheelBadColor[1],
                balanceWheelBadColor[2],
                balanceWheelBadColor[3]
            ));
            balanceWheelDirtyFlag = false;
        }
    }

    public boolean isUpdating() {
        return this.isUpdating;
    }

    public void setUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }

    /**
     * Each car's distance is the full length of every segment before its current one plus its
     * position inside that one. A positive result means car 0 is ahead. Both cars are walked over
     * lengths[1].length segments, so lengths[0] needs at least that many. Example:
     * lengths[0]={10,20,30}, segment 2, position 5 gives 35; segment 1, position 4 gives 14; the
     * result is 21.
     */
    public float distanceFromPlayerToOpponent() {
        float[] lengthFromStart = {0,0};
        for (int i = 0; i < lengths[1].length; i++) {
            for (int user = 0; user < 2; user++) {
                if (segments[user] > i) {
                    lengthFromStart[user] += lengths[user][i];
                } else if (segments[user] == i) {
                    lengthFromStart[user] += inSegPosition[user];
                }
            }
        }

        return lengthFromStart[0] - lengthFromStart[1];
    }

    @Override
    public void update(float dt) {
        if (!isUpdating) {
            return;
        }

        // Fixed-step loop. Time accumulates and is consumed in whole frameTime steps, with the
        // remainder carried over. For example, frameTime 16 and dt 40 give two steps and leave 8.
        // A dt below frameTime runs no step, and an exact match waits for the next call because
        // the test is strict.
        accumulatedDT += dt;

        float frameTime = GraphicsSettings.getFrameTime();
        while (accumulatedDT > frameTime) {
            accumulatedDT -= frameTime;

            if (simulationStarted) {
                updateSimulation(frameTime);
            } else {
                updatePreRaceAnimation(frameTime);
            }

            // mechanics that must be updated
            updateCamera(simulationSpeedFactor * frameTime);
            updateDriftSigns(simulationSpeedFactor * frameTime);
            updateSpecialEffects(simulationSpeedFactor * frameTime);
            updateLighting(simulationSpeedFactor * frameTime);

            if (simulationStarted) {
                updateGhostCar(simulationSpeedFactor * frameTime);
            }
            updateBalanceWheel(frameTime);
        }

        // Sorting happens at most once per frame, however many steps marked the order dirty.
        if (componentsSortOrderDirtyFlag) {
            Collections.sort(components, componentSorter);
            componentsSortOrderDirtyFlag = false;
        }

        updatePropVisibility();
        updateScreenEffects(simulationSpeedFactor * dt);
        // This comes after the camera steps so the sky's inverse matrix matches this frame's view.
        Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.invertM(inverseProjectionMatrix, 0, viewProjectionMatrix, 0);

        if (skyShader != null) {
            skyShader.setUniform("inverseViewProjection", UniformValue.tempInstance(inverseProjectionMatrix));
            skyShader.setUniform("uEye", UniformValue.tempInstance(camera));
        }

        super.update(simulationSpeedFactor * dt);

        // Buffers are transferred after super.update so they hold this frame's particle and ribbon
        // data.
        ParticleSystemActor.transferBufferData();
        RibbonTrailActor.transferBufferData();
    }

    private void setUniform(String uniformName, UniformValue value) {
        // Existing entries are updated in place; unknown names are inserted.
        if (this.uniforms.containsKey(uniformName)) {
            this.uniforms.get(uniformName).setValue(value);
        } else {
            this.uniforms.put(uniformName, value);
        }
    }

    @Override
    public SimpleArrayMap<String, UniformValue> getUniforms() {
        if (userCarPosition != null && currentCameraPosition != null) {
            float sum = 0;
            for (int i = 0; i < 3; i++) {
                sum += (userCarPosition[i] - currentCameraPosition[i]) * (userCarPosition[i] - currentCameraPosition[i]);
            }

            float distance = (float) Math.sqrt(sum);

            // "carDistance" and "carPosition" must already be in the map, or this throws. The
            // distance is the full 3D distance from car to camera.
            uniforms.get("carDistance").set(distance);
            uniforms.get("carPosition").set(userCarPosition[0], userCarPosition[1], userCarPosition[2]);
        }

        return this.uniforms;
    }

    public void setCameraTargetSettings(float cameraLookAheadDistance, float cameraTargetRubberBanding) {
        this.cameraLookAheadDistance = cameraLookAheadDistance;
        this.cameraTargetRubberBanding = cameraTargetRubberBanding;
    }

    public void setCameraSettings(float cameraDistanceFromCar, float cameraHeightFromCar) {
        this.cameraDistanceFromCar = cameraDistanceFromCar;
        this.cameraHeightFromCar = cameraHeightFromCar;
    }

    public void setCameraSettings(
        float cameraDistanceFromCar, float cameraHeightFromCar, float cameraAngleRubberBanding
    ) {
        this.cameraDistanceFromCar = cameraDistanceFromCar;
        this.cameraHeightFromCar = cameraHeightFromCar;
        this.cameraAngleRubberBanding = cameraAngleRubberBanding;
    }

    public void shatterGlass() {
        if (shatterGlassEmitter != null) {
            shatterGlassEmitter.shatter(userCarPosition[0], userCarPosition[1], userCarPosition[2]);
        }
    }

    /**
     * Sets the current and target intensity together and pushes the uniform at once.
     * setTargetZoomBlur only changes the goal.
     */
    public void setZoomBlur(float zoomIntensity) {
        zoomBlurPostProcess.fullscreenShaderQuad.setUniform("uIntensity", UniformValue.tempInstance(zoomIntensity));
        this.zoomBlurIntensity = zoomIntensity;
        this.zoomBlurTargetIntensity = zoomIntensity;
    }

    public void setTargetZoomBlur(float zoomIntensity) {
        this.zoomBlurTargetIntensity = zoomIntensity;
    }

    public void setSpeedLines(boolean enabled) {
        this.speedLinesEnabled = enabled;
    }

    public void setPlayerSmoke(boolean enabled) {
        this.playerSmokeEmitter.setEnabled(enabled);

        // Audio is posted to the handler only when the state changes, so repeated calls with the
        // same value post nothing.
        if (isSkidAudioEnabled != enabled) {
            if (enabled) {
                handler.post(enableSkidAudio);
            } else {
                handler.post(disableSkidAudio);
            }

            isSkidAudioEnabled = enabled;
        }
    }

    public void setEnableSkidMarks(boolean enabled) {
        if (playerSkidMarker != null) {
            if (enabled) {
                playerSkidMarker.beginSkid();
            } else {
                playerSkidMarker.endSkid();
            }
        }
    }

    public void setPlayerSmokeSetting(float distanceBetweenPuffs, float R, float G, float B) {
        this.playerSmokeEmitter.setSmokePeriod(distanceBetweenPuffs);
        this.playerSmokeEmitter.setSmokeColor(R, G, B, 1.0f);
    }

    /**
     * Sets current and target together, so there is no fade. The fade time is left as it was.
     */
    public void setPlayerGlow(float R, float G, float B) {
        playerCarTargetGlowColor[0] = R;
        playerCarTargetGlowColor[1] = G;
        playerCarTargetGlowColor[2] = B;

        playerCarGlowColor[0] = R;
        playerCarGlowColor[1] = G;
        playerCarGlowColor[2] = B;
    }

    public void setPlayerTargetGlow(float R, float G, float B) {
        // Default fade time of 500.
        setPlayerTargetGlow(R, G, B, 500);
    }

    public void setPlayerTargetGlow(float R, float G, float B, float time) {
        playerCarTimeToTargetGlow = time;
        playerCarTargetGlowColor[0] = R;
        playerCarTargetGlowColor[1] = G;
        playerCarTargetGlowColor[2] = B;
    }

    /**
     * Both glows become the car colour scaled by factor. For example, colour (1, 0.4, 0) with
     * factor 0.5 gives (0.5, 0.2, 0).
     */
    public void setPlayerGlowPlayerColor(float factor) {
        for (int i = 0; i < 3; i++) {
            playerCarTargetGlowColor[i] = playerCarColor[i] * factor;
            playerCarGlowColor[i] = playerCarColor[i] * factor;
        }
    }

    public void setPlayerBrakeGlow(float R, float G, float B) {
        for (int i = 0; i < CAR_BRAKELIGHT_COMPONENTS.length; i++) {
            if (playerCar.getComponent(CAR_BRAKELIGHT_COMPONENTS[i]) != null) {
                playerCar.getComponent(CAR_BRAKELIGHT_COMPONENTS[i]).setUniform(
                        "uGlowColor",
                        UniformValue.tempInstance(R, G, B, 1.0f)
                );
            }
        }
    }

    public void setPlayerBrakeLights(float intensity) {
        for (int i = 0; i < playerBrakeLights.size(); i++) {
            playerBrakeLights.get(i).fade(intensity, 100);
        }
    }

    public void setPlayerWind(boolean enabled) {
        if (enabled) {
            playerWindRibbonA.animateToWidth(1.0f, 300.0f);
            playerWindRibbonB.animateToWidth(1.0f, 300.0f);
            playerWindRibbonC.animateToWidth(1.0f, 300.0f);
            playerWindRibbonD.animateToWidth(1.0f, 300.0f);
            playerWindRibbonE.animateToWidth(1.0f, 300.0f);
            playerWindRibbonF.animateToWidth(1.0f, 300.0f);
        } else {
            playerWindRibbonA.animateToWidth(0.0f, 300.0f);
            playerWindRibbonB.animateToWidth(0.0f, 300.0f);
            playerWindRibbonC.animateToWidth(0.0f, 300.0f);
            playerWindRibbonD.animateToWidth(0.0f, 300.0f);
            playerWindRibbonE.animateToWidth(0.0f, 300.0f);
            playerWindRibbonF.animateToWidth(0.0f, 300.0f);
        }
    }

    public void setPlayerExhaustFlame(boolean enabled) {
        float targetWidth = 0.0f;
        if (enabled) targetWidth = 1.0f;

        // The burst sound is posted on every enabling call, even if the flame is already on, but
        // only when there is at least one exhaust controller.
        if (enabled && playerExhaustControllers.size() > 0) {
            // do a nos burst
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    audioHelper.nosExhaust();
                }
            };
            handler.post(runnable);
        }

        for (int i = 0; i < playerExhaustControllers.size(); i++) {
            playerExhaustControllers.get(i).animateToWidth(targetWidth, 150);
        }
    }

    public void setPlayerCharging(boolean enabled) {
        this.playerChargeEffect.setEnabled(enabled);
    }

    public void setPlayerChargeSpawning(boolean enabled) {
        this.playerChargeEffect.setSpawning(enabled);
    }

    public void setPlayerChargingColor(float R, float G, float B) {
        this.playerChargeEffect.setCurrentSpawnColor(R, G, B);
    }

    public void setPlayerChargingIntensity(int numberOfSpawnsPerFrame, float sizeMultiplier) {
        this.playerChargeEffect.setCurrentSpawnCount(numberOfSpawnsPerFrame);
        this.playerChargeEffect.setSizeMultiplier(sizeMultiplier);
    }

    public void fadeTrailActor(TrailActor actor, boolean visible) {
        fadeTrailActor(actor, visible, 300.0f);
    }

    public void fadeTrailActor(TrailActor actor, boolean visible, float timeToFade) {
        if (visible) {
            actor.fade(1.0f, timeToFade);
        } else {
            actor.fade(0.0f, timeToFade);
        }
    }

    public void startLightning(float R, float G, float B, float time) {
        this.lightningTimeLeft = time;
        this.lightningColor[0] = R;
        this.lightningColor[1] = G;
        this.lightningColor[2] = B;
    }
}
