/*
 * Shows a car on a turntable lift in a garage or store setting and drives its camera, lift
 * animation, effects and scene slide transition once per `update(dt)` call. The camera orbits the
 * origin from spherical coordinates (`viewDistance`, `theta`, `phi`) plus a vertical offset and
 * random rumble. Its own `setCamera` and `setLookAt` overrides are no-ops, so only `moveCamera`
 * places the view, through the superclass. A car swap runs on `carChangeFrame`: the lift sinks,
 * the car is exchanged at the lowest point, and the lift rises again. Touch drags spin the lift
 * and rock the chassis through a quaternion spring. `setGarageActor` and `setTransitionEffect`
 * must be called before the first `update`, which uses `garage` and `transition` without null
 * checks.
 */
package ata.stingray.core.scenes;

import android.opengl.Matrix;
import android.util.Log;

import ata.stingray.core.actors.CarActor;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.FullscreenShaderQuad;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.Quaternion;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.LightShaftEffect;
import ata.stingray.stargazer.objects.LightningRibbonController;
import ata.stingray.stargazer.objects.ParticleSystemActor;
import ata.stingray.stargazer.objects.RibbonTrailActor;
import ata.stingray.stargazer.objects.RisingSparksEffect;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.Shader;
import ata.stingray.stargazer.objects.Texture;
import ata.stingray.stargazer.objects.TrailActor;

import java.util.Random;

public class GarageScene extends Scene {
    /**
     * Indices into `sceneNames`; the transition flips between them with `1 - currentScene`, so
     * only these two values work.
     */
    public static final int GARAGE_SCENE = 0;
    public static final int DEALERSHIP_SCENE = 1;

    /**
     * Bone and component names looked up inside the loaded car and garage models.
     */
    static final String CAR_CHASIS_NAME = "chasis";
    static final String CAR_LEFT_WHEEL_NAME = "wheel_front_left";
    static final String CAR_RIGHT_WHEEL_NAME = "wheel_front_right";
    static final String LIFT_BONE_NAME = "lift";

    private static final String CAR_GLOW_VERTEX_SHADER = "shaders/uniformColor.vsh";
    private static final String CAR_GLOW_FRAGMENT_SHADER = "shaders/uniformColor.fsh";
    private static final String CAR_GLOW_COLOR_UNIFORM = "uColor";
    /**
     * Car parts that receive the glow shader and `uColor`; a part missing from a model is skipped
     * wherever this list is walked.
     */
    private static final String[] CAR_GLOW_COMPONENTS = {
        "windshield", "lights", "body", "body_left", "body_right", "body_top", "license",
        "wheel_fl", "wheel_fr", "wheel_br", "wheel_bl",
    };

    public static final String TAG = GarageScene.class.getCanonicalName();
    /**
     * Uniform scale applied to every car placed in the scene.
     */
    public static final float GARAGE_CAR_RESCALE = 0.85f;

    /**
     * Per-update pan steps: 12/35 ≈ 0.343 for the look-at and 10/35 ≈ 0.286 for the camera, so the
     * high/low swings (12 and 10 units) each take about 35 updates.
     */
    static final float lookAtPanSpeed = Math.abs(12.0f) / 35.0f;
    static final float cameraPanSpeed = Math.abs(-10f) / 35.0f;

    /**
     * Y offsets added to the camera height and to the look-at base height of 20, one pair per
     * `CameraPosition`.
     */
    static final float lookAtYLowOffset = -17f;
    static final float cameraYLowOffset = 5f;
    static final float lookAtYHighOffset = -5f;
    static final float cameraYHighOffset = -5f;
    static final float lookAtYEvenLowerOffset = -20f;
    static final float cameraYEvenLowerOffset = 3f;

    public enum CameraPosition {
        HIGH,
        LOW,
        EVENLOWER
    }

    /**
     * Listener with empty defaults, so a subclass overrides only the events it needs.
     */
    public static abstract class Callback {
        public void onLiftSpin() {}
        public void onLiftSpinEnd() {}
        public void onLiftSpinChangeSpeed(float speed) {}
    }

    /**
     * Light settings wrapped in uniforms; the public light setters below are no-ops, so outside
     * code cannot change them.
     */
    float[] lightColor = new float[]{.7f, .7f, .7f};
    float[] ambientLightColor = new float[]{.3f, .3f, .3f};
    float[] lightDirection = new float[]{0f, 1f, 0f};

    UniformValue lightColorUniform = new UniformValue(lightColor);
    UniformValue ambientLightColorUniform = new UniformValue(ambientLightColor);
    UniformValue lightDirectionUniform = new UniformValue(lightDirection);

    /**
     * Spherical camera angles and radius; with 250, 0.9 and 0.3 the camera sits near x 148.4, y
     * 73.9 (68.9 after the -5 offset), z 187.1.
     */
    float theta = 0.9f;
    float viewDistance = 250f;
    float phi = .3f;

    // Target view parameters:
    float targetViewDistance = 250f;
    /**
     * Goals that `viewDistance` and `phi` ease toward by 10% per update.
     */
    float targetPhi = .3f;
    /**
     * Null until `changeCameraPosition` is called, in which case `moveCamera` leaves the high
     * offsets in place.
     */
    private CameraPosition cameraPosition;

    /**
     * Transition progress per millisecond of wall-clock time; 0.002 means a full slide takes 500
     * ms.
     */
    final static float absTransitionSpeed = 2.0f / (1000.0f);
    /**
     * Half-width of the soft edge in the transition shader, also passed as `u_fadeWidth`.
     */
    private final float transitionFadeWidth = .3f;
    /**
     * Height of the car above the lift bone.
     */
    final static float carOffset = 6.0f;
    final static float panFrames = 35.0f;
    private FullscreenShaderQuad transition;
    /**
     * One reused uniform whose value `setTransitionRight` rewrites and `update` hands to the
     * transition effect each frame.
     */
    UniformValue transitionRightSide = new UniformValue(0f);

    Actor garage = null;
    Actor currentCar = null;
    Actor nextCar = null;

    private String[] sceneNames = {
            "garage",
            "store",
    };

    private int currentScene = GARAGE_SCENE;

    /**
     * Zero until `slideOut` or `slideIn`, so the first update's large elapsed time leaves
     * `transitionAmount` unchanged.
     */
    float transitionSpeed = 0;
    float transitionAmount = 0f;

    private long lastTransitionTime = 0;

    /**
     * The camera starts at the high offsets.
     */
    float cameraYOffset = cameraYHighOffset;
    float lookAtYOffset = lookAtYHighOffset;

    private Random random = new Random();

    /**
     * The current rumble eases toward the target only after `rumbleDelay` has counted down.
     */
    private float rumbleIntensity = 0f;
    private float targetRumbleIntensity = 0f;
    private float rumbleDelay = 0f;

    /**
     * Car glow fade state: current color, target color, remaining fade time and the delay before
     * fading starts.
     */
    private float[] carGlowColor = new float[]{0f, 0f, 0f};
    private float[] carTargetGlowColor = new float[]{0f, 0f, 0f};
    private float carTimeToTargetGlow = 0f;
    private float carDelayTimeToTargetGlow = 0f;
    private Shader carGlowShader = null;

    /**
     * Same fade state for the lift's glow, sent to the garage actor as `liftGlowColor`.
     */
    private float[] liftGlowColor = new float[]{0f, 0f, 0f};
    private float[] liftTargetGlowColor = new float[]{0f, 0f, 0f};
    private float liftTimeToTargetGlow = 0f;
    private float liftDelayTimeToTargetGlow = 0f;

    /**
     * Created only at MEDIUM quality or better; these remain null otherwise, and their users check
     * for that.
     */
    private RisingSparksEffect sparksEffect = null;
    private LightShaftEffect shaftsEffect = null;
    private LightningRibbonController[] lightningEffects = null;

    private static final int NUM_LIGHTNING_BOLTS = 8;
    private float lightningTimeLeft = 0f;
    private float[] lightningColor = new float[]{1f, 1f, 1f};

    private float bodyRockPhase = 0f;
    /**
     * Fraction by which the chassis angular velocity is slerped back to identity every update.
     */
    private double bodyAngularDampening = 0.1;
    private double bodyInitialTiltForward = 0.001;
    /**
     * Quaternions stored x, y, z, w, as the identity {0,0,0,1} shows: the chassis orientation, its
     * rest pose, and a per-update rotation applied to it.
     */
    private double[] bodyRockQuaternion = new double[]{0.0, 0.0, 0.0, 1.0};
    private double[] bodyRestQuaternion = new double[]{0.0, 0.0, 0.0, 1.0};
    private double[] bodyAngularVelocity = new double[]{0.0, 0.0, 0.0, 1.0};
    private double[] quaternionIdentity = new double[]{0.0, 0.0, 0.0, 1.0};
    private double[] bodyRestVector = new double[]{1.0, 1.0, 1.0, 0.0};

    /**
     * Optional listener told the lift spin speed each update.
     */
    private Callback callback = null;

    /**
     * A car swap lasts 60 animation steps, with the exchange at step 30.
     */
    private int sinkAnimationFrames = 60;
    /**
     * Starting at 29, with -1 meaning idle, makes the first car rise out of the sunk lift: the
     * next step reaches 30 and installs `nextCar`.
     */
    int carChangeFrame = (sinkAnimationFrames / 2) - 1;
    /**
     * Spin rate reported to the listener as full speed 1.
     */
    public static final float LIFT_SPIN_VELOCITY_MAX_EDGE = 0.01f;

    /**
     * Setup order is fixed: depth of field, the initial camera from the default angles, then
     * quality-dependent effects.
     */
    public GarageScene() {
        setupDepthOfField();
        setupCamera();
        setupEffects();
    }

    /**
     * The scene index is stored after setup because none of the setup steps reads it.
     */
    public GarageScene(int currentScene, BlendMode blendMode, float opacity) {
        super(blendMode, opacity);
        setupDepthOfField();
        setupCamera();
        setupEffects();
        this.currentScene = currentScene;
    }

    /**
     * Starting focus values; `update` replaces them every frame from `viewDistance`.
     */
    private void setupDepthOfField() {
        setEnableDepthOfField(true);
        setInFocusDistance(100.0f);
        setBlurDistance(500.0f);
    }

    /**
     * Goes through `super` because this class's own camera setters do nothing.
     */
    private void setupCamera() {
        super.setCamera(
                viewDistance * (float) Math.cos(theta) * (float) Math.cos(phi), viewDistance * (float) Math.sin(phi) + cameraYOffset,
                viewDistance * (float) Math.sin(theta) * (float) Math.cos(phi));
        super.setLookAt(0.0f, 20.0f + lookAtYOffset, 0.0f);
    }

    /**
     * Effect actors attach themselves to this scene; the enable flags and static resets are set on
     * the actor classes, not on these instances.
     */
    private void setupEffects() {
        GraphicsSettings.RenderQuality renderQuality = GraphicsSettings.getRenderQuality();
        if(renderQuality.compareTo(GraphicsSettings.RenderQuality.MEDIUM) >= 0) {
            sparksEffect = new RisingSparksEffect();
            shaftsEffect = new LightShaftEffect();
            ParticleSystemActor risingSparks = new ParticleSystemActor(sparksEffect);
            ParticleSystemActor lightShafts = new ParticleSystemActor(shaftsEffect);
            risingSparks.attachToScene(this);
            lightShafts.attachToScene(this);

            // Stays null below MEDIUM, and `setCar` then passes null to `setGlowShader`.
            carGlowShader = ShaderManager.getInstance().loadShader(CAR_GLOW_VERTEX_SHADER, CAR_GLOW_FRAGMENT_SHADER);

            lightningEffects = new LightningRibbonController[NUM_LIGHTNING_BOLTS];
            for(int i = 0; i < NUM_LIGHTNING_BOLTS; i++) {
                lightningEffects[i] = new LightningRibbonController();
                RibbonTrailActor lightningRibbon = new RibbonTrailActor(lightningEffects[i]);
                lightningRibbon.attachToScene(this);
            }
        }
        // At LOW or below, all particle, ribbon and trail drawing is switched off for those actor
        // classes.
        if(GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.LOW) <= 0) {
            ParticleSystemActor.setEnabled(false);
            RibbonTrailActor.setEnabled(false);
            TrailActor.setEnabled(false);
        }
        else {
            ParticleSystemActor.setEnabled(true);
            RibbonTrailActor.setEnabled(true);
            TrailActor.setEnabled(true);
        }
        ParticleSystemActor.resetStaticData(true);
        RibbonTrailActor.resetStaticData(true);
    }

    /**
     * Camera and look-at setters are no-ops so outside callers cannot fight `moveCamera`, which
     * places the view through `super`.
     */
    @Override
    public void setCamera(float x, float y, float z) {
        /* This is a no-op. */
    }

    @Override
    public void setLookAt(float x, float y, float z) {
        /* This is a no-op. */
    }

    /**
     * Widens the range so the fade band clears both edges: 0 gives -0.3, 0.5 stays 0.5, and 1
     * gives 1.3.
     */
    public void setTransitionRight(float percent) {
        transitionRightSide.set(percent + (percent * 2 - 1) * transitionFadeWidth);
    }

    /**
     * Any index other than 0 or 1 throws `ArrayIndexOutOfBoundsException`.
     */
    public String getSceneName() {
        return sceneNames[currentScene];
    }

    public String getSceneName(int sceneIndex) {
        return sceneNames[sceneIndex];
    }

    /**
     * Required before `update`, which sets `u_transitionRight` on this effect every frame.
     */
    public void setTransitionEffect(FullscreenShaderQuad effect) {
        this.transition = effect;
        transition.setUniform("u_fadeWidth", new UniformValue(transitionFadeWidth));
        addIndependentPostProcessEffect(transition);
    }

    /**
     * Starts `transitionAmount` climbing from 0; when it passes 1, `update` swaps scenes and calls
     * `slideIn`.
     */
    public void slideOut() {
        transitionAmount = 0;
        setTransitionRight(0.0f);
        transitionSpeed = absTransitionSpeed;
        lastTransitionTime = System.currentTimeMillis();
    }

    /**
     * Starts from 1 and moves `transitionAmount` downward at the same rate.
     */
    public void slideIn() {
        transitionAmount = 1.0f;
        setTransitionRight(1.0f);
        transitionSpeed = -absTransitionSpeed;
        lastTransitionTime = System.currentTimeMillis();
    }

    /**
     * Lighting is fixed by the field values above, so these setters ignore their arguments.
     */
    @Override
    public void setLightColor(float r, float g, float b) {
        /* This is a no-op. */
    }

    @Override
    public void setAmbientLightColor(float r, float g, float b) {
        /* This is a no-op. */
    }

    @Override
    public void setLightDirection(float x, float y, float z) {
        /* This is a no-op. */
    }

    /**
     * Rebuilds the projection only when the surface size changes, giving the longer screen side a
     * half-extent of 8.
     */
    @Override
    protected void updateProjectionMatrix(int width, int height) {
        /* we override this so we can have our own projection matrix.
         * We can still change the projection matrix, we're just not going to
         * update it every frame */
        if (lastWidth == null || lastHeight == null || width != lastWidth || height != lastHeight) {
            lastHeight = height;
            lastWidth = width;

            // Near plane 32 and far plane 512 (32 × 16).
            final float s = 8.0f;
            final float near = 32.0f;
            final float far = near * 16.0f;

            float aspect = (float) width / (float) height;
            float w_mult = 1.0f;
            float h_mult = 1.0f;

            // At 1920×1080 the aspect is 1.778, so x spans ±8 and y spans ±4.5; portrait does the
            // reverse.
            if (aspect > 1.0f) { h_mult = 1.0f / aspect; }
            if (aspect < 1.0f) { w_mult = aspect; }

            Matrix.frustumM(projectionMatrix, 0, -s * w_mult, s * w_mult, -s * h_mult, s * h_mult, near, far);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Replaces any earlier garage and starts its lift fully sunk at -50, matching the car rising
     * from step 29.
     */
    public void setGarageActor(Actor garage) {
        if (this.garage != null) { this.removeActor(this.garage); }

        this.addActor(garage);
        this.garage = garage;
        garage.setBoneTranslate(LIFT_BONE_NAME, 0, -sinkDistance, 0);
    }

    /**
     * Overwritten on the next `update`, which sets the lift bone from the swap animation every
     * frame.
     */
    public void setLiftHeight(float height) {
        garage.setBoneTranslate(LIFT_BONE_NAME, 0, height, 0);
    }

    public void toNewCar() {
        setCar(nextCar);
    }

    /**
     * Null removes the car. A new car is raised above the lift, scaled, and given the glow shader
     * on each glow part it has.
     */
    public void setCar(Actor car) {
        if (currentCar != null) {
            this.removeActor(currentCar);
        }

        currentCar = car;

        if (car != null) {
            this.addActor(currentCar);
        }

        if(currentCar != null) {
            currentCar.setTranslate(0, carOffset, 0);
            currentCar.setScale(GARAGE_CAR_RESCALE, GARAGE_CAR_RESCALE, GARAGE_CAR_RESCALE);

            // Set the shader we use to make the car glow.
            for(int i = 0; i < CAR_GLOW_COMPONENTS.length; i++) {
                Actor.ModelComponent component = currentCar.getComponent(CAR_GLOW_COMPONENTS[i]);
                if(component != null) {
                    component.setGlowShader(carGlowShader);
                }
            }
        }
    }

    /**
     * Lift spin in units of 120 degrees, so ±3 is a full turn.
     */
    private float carRotate = 0.0f;
    private float thetaVelocity = 0.0f;
    /**
     * Never assigned in this file, so the spin keeps decaying freely.
     */
    private Float targetCarRotate = null;

    private float sinkDistance = 50f;
    /**
     * Swap steps advance in fixed 16 ms slices of wall-clock time; -1 means no timestamp yet.
     */
    private final long millisPerFrame = 16;
    private long lastFrameSystemMillis = -1;

    /**
     * Set when an upgrade effect is requested during a swap; it plays once the swap ends.
     */
    private boolean upgradeQueued = false;

    /**
     * Only stores the car when a swap is already running before step 30, where the exchange will
     * pick it up.
     */
    public void changeToCar(Actor car) {
        nextCar = car;
        // From idle, a swap starts only when the requested car differs from the shown one.
        if (carChangeFrame < 0 && car != currentCar) {
            carChangeFrame = 0;
            lastFrameSystemMillis = System.currentTimeMillis();
        }

        // Past the midpoint the step is mirrored (45 → 15), so the lift sinks again from the same
        // height, since the height curve is symmetric around 30.
        if (carChangeFrame >= (sinkAnimationFrames / 2))
        {
            carChangeFrame = (sinkAnimationFrames - carChangeFrame);
        }
    }

    /**
     * These act on the shown car; during a swap, use the next-car variants to style the pending
     * car.
     */
    public void setCarColor(int color) {
        CarActor.changeColor(currentCar, color);
    }

    public void setCarColor(int outlineColor, int paintColor) {
        CarActor.changeColor(currentCar, outlineColor, paintColor);
    }

    public void setNextCarColor(int color) {
        CarActor.changeColor(nextCar, color);
    }

    public void setNextCarColor(int outlineColor, int paintColor) {
        CarActor.changeColor(nextCar, outlineColor, paintColor);
    }

    public void setWheelTexture(Texture rim) {
        if(currentCar != null) {
            CarActor.changeRims(currentCar, rim);
        }
    }

    /** Call this when a part on your car has been upgraded.
     *  We'll queue it if you're in the middle of performing a big animation.
     */
    public void queuePartUpgradeEffect() {
        // Plays immediately when idle, otherwise defers until `update` ends the swap.
        if(carChangeFrame < 0) {
            beginPartUpgradeEffect();
        }
        else {
            upgradeQueued = true;
        }
    }

    @Override
    public void update(float dt) {
        // The camera moves first, using distance and angle values smoothed on the previous frame.
        moveCamera(dt);
        final int half_sink_frames = sinkAnimationFrames / 2;
        if (lastFrameSystemMillis < 0)
        {
            lastFrameSystemMillis = System.currentTimeMillis();
        }

        // At most one step per update; adding exactly 16 instead of the current time lets a
        // lagging frame catch up over later updates.
        if (carChangeFrame >= 0 && (currentCar != null || nextCar != null))
        {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastFrameSystemMillis > millisPerFrame))
            {
                carChangeFrame++;
                lastFrameSystemMillis += 16;

                // At step 30 the lift is lowest, so the car is exchanged there and turned to the
                // lift's current angle.
                if (carChangeFrame == half_sink_frames) {
                    toNewCar();
                    if(currentCar != null) {
                        currentCar.setRotate(0f, carRotate * 120f, 0f);
                    }
                }
            }
        }

        // Height curve: step 0 gives 0, step 15 gives 0.25, and step 30 gives 1 (lift at -50).
        // Idle -1 gives about 0.0011, leaving the lift about 0.06 low.
        float sinkDistProp = 1.0f - Math.abs((carChangeFrame - half_sink_frames) / (float)(half_sink_frames));
        sinkDistProp *= sinkDistProp;
        float liftHeight = -sinkDistance * sinkDistProp;
        garage.setBoneTranslate(LIFT_BONE_NAME, 0, liftHeight, 0);

        if (currentCar != null) {
            currentCar.setTranslate(0, carOffset + liftHeight, 0);
        }

        // During the rise the chassis velocity is reset each update to a slight forward tilt about
        // x.
        if (carChangeFrame > sinkAnimationFrames / 2)
        {
            bodyAngularVelocity = new double[] { -bodyInitialTiltForward, 0, 0, 1.0 - bodyInitialTiltForward };
        }
        // After step 60, a different pending car restarts the cycle; otherwise the swap ends and
        // any queued upgrade plays.
        if (carChangeFrame > sinkAnimationFrames)
        {
            if (nextCar != currentCar)
            {
                carChangeFrame = 0;
            }
            else
            {
                carChangeFrame = -1;
                if(upgradeQueued) {
                    upgradeQueued = false;
                    beginPartUpgradeEffect();
                }
            }
        }

        // Do not allow this effect while we are changing cars!
        if (carChangeFrame < 0) {
            // Spin coasts, losing 5% per update; a set `targetCarRotate` would replace that with a
            // 10% proportional pull.
            thetaVelocity *= 0.95f; // slow down some.
            if(targetCarRotate != null) {
                thetaVelocity = .1f * (targetCarRotate - carRotate);
            }

            // Rotates the lift incrementally about y; for small v the angle is about 2v radians
            // (≈115v°), close to the car's 120v°.
            double[] quaternionThetaVelocity = new double[] { 0, thetaVelocity, 0, 1.0 };
            Quaternion.normalize(quaternionThetaVelocity, 0);
            garage.rotateBone(LIFT_BONE_NAME, quaternionThetaVelocity);

            carRotate += thetaVelocity;

            if (currentCar != null) {
                currentCar.setRotate(0f, carRotate * 120f, 0f);
            }
        } else {
            // Spin is cancelled during a swap, so the reported sound speed falls to 0.
            thetaVelocity = 0.0f;
        }

        if (currentCar != null) {
            double clipScale = 0.05;
            double[] bodyNeutralDiff = new double[4];
            // Chassis spring: a correction toward rest is folded into the velocity, the velocity
            // is applied to the orientation, and the velocity is then damped 10% toward identity.
            Quaternion.slerpDiffQQ(bodyNeutralDiff, 0, bodyRockQuaternion, 0, bodyRestQuaternion, 0, clipScale);

            Quaternion.multiplyQQ(bodyAngularVelocity, 0, bodyAngularVelocity, 0, bodyNeutralDiff, 0);

            Quaternion.multiplyQQ(bodyRockQuaternion, 0, bodyRockQuaternion, 0, bodyAngularVelocity, 0);

            currentCar.setBoneRotation(CAR_CHASIS_NAME, bodyRockQuaternion);

            Quaternion.slerpQQ(bodyAngularVelocity, 0, bodyAngularVelocity, 0, quaternionIdentity, 0, bodyAngularDampening);
        }


        // Exponential smoothing, for example 250 toward 150 gives 240 and then 231.
        viewDistance = (viewDistance * .9f) + (targetViewDistance * .1f);
        phi = (phi * .9f) + (targetPhi * .1f);

        // Focus follows the camera distance, and blur starts at 1.8 times it (450 at 250).
        setInFocusDistance(viewDistance);
        setBlurDistance(viewDistance * 1.8f);

        // The transition runs on real milliseconds, not `dt`.
        long currentTime = System.currentTimeMillis();
        long diffTime = currentTime - lastTransitionTime;
        lastTransitionTime = currentTime;

        transitionAmount += transitionSpeed*diffTime;
        setTransitionRight(transitionAmount);
        transition.setUniform("u_transitionRight", transitionRightSide);
        // Past 1 the other scene loads; on failure the old garage stays and the error is logged.
        if(transitionAmount > 1.0f) {
            currentScene = 1-currentScene;
            String actorName = sceneNames[currentScene];
            try {
                Actor newGarage = ModelManager.getInstance().loadActor(actorName+".actor");
                setGarageActor(newGarage);
            }
            catch (AssetLoadException e) {
                Log.wtf(TAG, "Could not load actor file: "+actorName, e);
            }

            // Restarts the rise from the sunk lift that `setGarageActor` just set up, with the
            // lift's rotation cleared.
            carChangeFrame = (sinkAnimationFrames / 2) - 1;
            garage.setBoneRotation(LIFT_BONE_NAME, quaternionIdentity);
            slideIn();
        }


        updateSpecialEffects(dt);
        updateSoundEffects(dt);

        // Actors update after this scene's own state, and effect buffers are transferred after
        // that.
        super.update(dt);
        ParticleSystemActor.transferBufferData();
        RibbonTrailActor.transferBufferData();
    }

    private void updateSpecialEffects(float dt) {
        // Update the color of the flash light on the lift.
        if(liftTimeToTargetGlow > 0) {
            // While the delay runs, lerp stays 0, so the flash color is held and re-sent.
            float lerp = 0;
            if(liftDelayTimeToTargetGlow > 0) {
                liftDelayTimeToTargetGlow = Math.max(0, liftDelayTimeToTargetGlow - dt);
            }
            else {
                // Covers the remaining gap linearly over time: with fade 500 and dt 16, lerp is
                // 0.032, then 16/484; the last step reaches 1.
                lerp = Math.min(1, dt / liftTimeToTargetGlow);
                liftTimeToTargetGlow = Math.max(0f, liftTimeToTargetGlow - dt);
            }
            for(int i = 0; i < 3; i++) {
                liftGlowColor[i] = (1 - lerp) * liftGlowColor[i] + lerp * liftTargetGlowColor[i];
            }
            if(garage != null) {
                garage.modifyParameters("liftGlowColor",
                        UniformValue.tempInstance(liftGlowColor[0], liftGlowColor[1], liftGlowColor[2], 1));
            }
        }

        // Update the glow color on the car.
        if(carTimeToTargetGlow > 0) {
            // Same delayed linear fade as the lift, pushed to each glow part of the current car.
            float lerp = 0;
            if(carDelayTimeToTargetGlow > 0) {
                carDelayTimeToTargetGlow = Math.max(0, carDelayTimeToTargetGlow - dt);
            }
            else {
                lerp = Math.min(1, dt / carTimeToTargetGlow);
                carTimeToTargetGlow = Math.max(0f, carTimeToTargetGlow - dt);
            }
            for(int i = 0; i < 3; i++) {
                carGlowColor[i] = (1 - lerp) * carGlowColor[i] + lerp * carTargetGlowColor[i];
            }
            if(currentCar != null) {
                for(int i = 0; i < CAR_GLOW_COMPONENTS.length; i++) {
                    Actor.ModelComponent component = currentCar.getComponent(CAR_GLOW_COMPONENTS[i]);
                    if(component != null) {
                        component.setUniform(CAR_GLOW_COLOR_UNIFORM,
                                UniformValue.tempInstance(carGlowColor[0], carGlowColor[1], carGlowColor[2], 1));
                    }
                }
            }
        }

        // Update the lightning in the background.
        if(lightningTimeLeft > 0) {
            // Once the time runs out no new bolts start, and bolts already running finish their
            // own life.
            lightningTimeLeft -= dt;
            if(lightningTimeLeft < 0)
                lightningTimeLeft = 0;

            if(lightningEffects != null) {
                for(int i = 0; i < NUM_LIGHTNING_BOLTS; i++) {
                    if (!lightningEffects[i].isActive()) {
                        // Local angles shadow the camera's `theta` and `phi`, leaving the view
                        // untouched.
                        float theta = (float) (random.nextFloat() * Math.PI * 2.0);
                        float phi = (float) (random.nextFloat() * Math.PI);

                        // Bolts run from (0,15,0) to a random point on a sphere of radius 80, with
                        // a life of 100 to 200.
                        float ex = 80.0f * (float) (Math.sin(phi) * Math.cos(theta));
                        float ey = 80.0f * (float) Math.cos(phi);
                        float ez = 80.0f * (float) (Math.sin(phi) * Math.sin(theta));

                        float life = 100.0f + 100.0f * random.nextFloat();

                        lightningEffects[i].start(0.0f, 15.0f, 0.0f,
                                ex, ey, ez,
                                life,
                                lightningColor[0],
                                lightningColor[1],
                                lightningColor[2]);
                    }
                }
            }
        }
    }

    private void updateSoundEffects(float dt) {
        if(callback != null) {
            // Normalized spin: |0.005|/0.01 gives 0.5, and anything above 0.01 is clamped to 1.
            float speed = Math.abs(thetaVelocity) / LIFT_SPIN_VELOCITY_MAX_EDGE;
            speed = Math.max(0f, Math.min(1f, speed));
            callback.onLiftSpinChangeSpeed(speed);
        }
    }

    /**
     * Hold timing; movement beyond 0.01 on either axis cancels the pending tap.
     */
    private final long tapHoldDuration = 600; // Milliseconds
    private final float tapHoldDistanceCancel = .01f;
    private Long tapBeginTime = null;

    @Override
    public boolean onTouchMove(float x, float y, int pointer) {
        if (fingerDown) {
            float yDiff = y - lastY;
            float xDiff = x - lastX;
            if (Math.abs(yDiff) > tapHoldDistanceCancel || Math.abs(xDiff) > tapHoldDistanceCancel) {
                tapBeginTime = null;
            }
            // Drags spin only when no swap is running.
            if(carChangeFrame < 0) {

                double[] quaternionThetaVelocity = new double[] { 0, xDiff, 0, 1.0 };
                Quaternion.normalize(quaternionThetaVelocity, 0);
                garage.rotateBone(LIFT_BONE_NAME, quaternionThetaVelocity);

                // Wrapping by 3 units (360°) keeps the car's angle; the lift bone, rotated
                // incrementally, needs no wrap.
                carRotate += xDiff;
                if(carRotate > 3)
                    carRotate -= 3;
                if(carRotate < -3)
                    carRotate += 3;

                // Each drag also rolls the chassis about z, in proportion to the horizontal move.
                float theta = xDiff / 100f;

                float dTheta = (float)Math.abs(Math.sqrt(1f - theta * theta));

                Quaternion.multiplyQQ(bodyAngularVelocity, 0, bodyAngularVelocity, 0, new double[] { 0, 0, theta, dTheta }, 0);

                // The last drag delta becomes the coast speed once the finger lifts.
                thetaVelocity = xDiff;
                if(currentCar != null) {
                    currentCar.setRotate(0f, carRotate * 120f, 0f); // This is in degrees, not radians like the lift map is.
                }
            }
        }
        // Always stored, so the next move measures from here.
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean onTouchDown(float x, float y, int pointer) {
        fingerDown = true;
        lastX = x;
        lastY = y;
        // Starts a possible tap or hold.
        tapBeginTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean onTouchUp(float x, float y, int pointer) {
        fingerDown = false;
        return true;
    }

    private boolean lightsOn = false;
    private boolean soundIsOn = false;
    private float lastX = 0f;
    private float lastY = 0f;
    private boolean fingerDown = false;

    /**
     * Only records the goal; `moveCamera` pans toward it over later updates.
     */
    public void changeCameraPosition(CameraPosition targetCameraPosition) {
        this.cameraPosition = targetCameraPosition;
    }

    /**
     * Steps by a fixed amount and snaps once within one step, so it never overshoots.
     */
    private void updateCamera(float targetYOffset){
        if(cameraYOffset != targetYOffset) {
            if(Math.abs(targetYOffset - cameraYOffset) < cameraPanSpeed) {
                cameraYOffset = targetYOffset;
            } else if (cameraYOffset < targetYOffset) {
                cameraYOffset += cameraPanSpeed;
            } else {
                cameraYOffset -= cameraPanSpeed;
            }
        }
    }

    private void updateLookAt(float targetYOffset){
        if(lookAtYOffset != targetYOffset) {
            if(Math.abs(targetYOffset - lookAtYOffset) < lookAtPanSpeed) {
                lookAtYOffset = targetYOffset;
            } else if (lookAtYOffset < targetYOffset) {
                lookAtYOffset += lookAtPanSpeed;
            } else {
                lookAtYOffset -= lookAtPanSpeed;
            }
        }
    }

    public void setRumble(float strength) {
        setRumble(strength, 0f);
    }

    /**
     * Intensity eases 20% per update toward the new strength after the delay.
     */
    public void setRumble(float strength, float delay) {
        this.rumbleDelay = delay;
        this.targetRumbleIntensity = strength;
    }

    public void setQuickRumble(float strength) {
        setQuickRumble(strength, 0f);
    }

    /**
     * Jumps straight to `strength` and targets 0; after the delay it decays 5, 4, 3.2, and so on.
     */
    public void setQuickRumble(float strength, float delay) {
        this.rumbleDelay = delay;
        this.targetRumbleIntensity = 0;
        this.rumbleIntensity = strength;
    }

    public void flashLift(float r, float g, float b, float fadeTime) {
        flashLift(r, g, b, fadeTime, 0f);
    }

    /**
     * Lights the lift at once, then fades it to black over `fadeTime` once `delay` has passed, in
     * `dt`'s units.
     */
    public void flashLift(float r, float g, float b, float fadeTime, float delay) {
        liftGlowColor[0] = r;
        liftGlowColor[1] = g;
        liftGlowColor[2] = b;
        liftTargetGlowColor[0] = 0;
        liftTargetGlowColor[1] = 0;
        liftTargetGlowColor[2] = 0;
        liftTimeToTargetGlow = fadeTime;
        liftDelayTimeToTargetGlow = delay;
    }

    public void flashCar(float r, float g, float b, float fadeTime) {
        flashCar(r, g, b, fadeTime, 0f);
    }

    /**
     * Same flash and fade for the car's glow parts.
     */
    public void flashCar(float r, float g, float b, float fadeTime, float delay) {
        carGlowColor[0] = r;
        carGlowColor[1] = g;
        carGlowColor[2] = b;
        carTargetGlowColor[0] = 0;
        carTargetGlowColor[1] = 0;
        carTargetGlowColor[2] = 0;
        carTimeToTargetGlow = fadeTime;
        carDelayTimeToTargetGlow = delay;
    }

    private double[] _shakeCarQuaternion = new double[]{0,0,0,0};
    /**
     * Adds a small normalized rotation about x to the chassis velocity, which the spring then
     * rocks back to rest; the array is reused between calls.
     */
    private void shakeCar(double strength) {
        _shakeCarQuaternion[0] = strength;
        _shakeCarQuaternion[3] = 1.0;
        Quaternion.normalize(_shakeCarQuaternion, 0);
        Quaternion.multiplyQQ(bodyAngularVelocity, 0, bodyAngularVelocity, 0, _shakeCarQuaternion, 0);
    }

    /**
     * Start some lightning in the background.
     * Send in a time of 0 to kill the lightning.
     */
    public void startLightning(float r, float g, float b, float time) {
        lightningTimeLeft = time;
        lightningColor[0] = r;
        lightningColor[1] = g;
        lightningColor[2] = b;
    }

    /**
     * Blue-white car flash held for 1000 then faded over 500, plus a rumble of 5 and a forward
     * shake.
     */
    private void beginPartUpgradeEffect() {
        if(shaftsEffect != null) {
            shaftsEffect.flash(16, 0f, 10f, 0f, .5f, .5f, 1f, 750f);
        }
        flashCar(.5f, .5f, 1f, 500f, 1000f);
        setQuickRumble(5f);
        shakeCar(0.008);
    }

    private void moveCamera(float dt){
        // A null position matches no branch, so the offsets stay where they are.
        if (cameraPosition == CameraPosition.HIGH &&
                (cameraYOffset != cameraYHighOffset || lookAtYOffset != lookAtYHighOffset)) {
            updateCamera(cameraYHighOffset);
            updateLookAt(lookAtYHighOffset);
        } else if (cameraPosition == CameraPosition.LOW &&
                (cameraYOffset != cameraYLowOffset || lookAtYOffset != lookAtYLowOffset)) {
            updateCamera(cameraYLowOffset);
            updateLookAt(lookAtYLowOffset);
        } else if (cameraPosition == CameraPosition.EVENLOWER &&
                (cameraYOffset != cameraYEvenLowerOffset || lookAtYOffset != lookAtYEvenLowerOffset)) {
            updateCamera(cameraYEvenLowerOffset);
            updateLookAt(lookAtYEvenLowerOffset);
        }

        // Counts the delay down by `dt`; only then does intensity move, so a quick rumble shakes
        // at full strength throughout the delay.
        if (rumbleDelay > 0) {
            rumbleDelay -= dt;
            if (rumbleDelay < 0) rumbleDelay = 0;
        } else {
            rumbleIntensity = rumbleIntensity * .8f + .2f * targetRumbleIntensity;
        }
        // Offsets fall uniformly within ±intensity/2 on each axis.
        float rumbleX = (random.nextFloat() - .5f) * rumbleIntensity;
        float rumbleY = (random.nextFloat() - .5f) * rumbleIntensity;
        float rumbleZ = (random.nextFloat() - .5f) * rumbleIntensity;

        // The same rumble is added to camera and look-at, so the view shifts without changing
        // direction.
        super.setCamera(
                viewDistance * (float) Math.cos(theta) * (float) Math.cos(phi) + rumbleX,
                viewDistance * (float) Math.sin(phi) + cameraYOffset + rumbleY,
                viewDistance * (float) Math.sin(theta) * (float) Math.cos(phi) + rumbleZ);
        super.setLookAt(0.0f + rumbleX, 20.0f + lookAtYOffset + rumbleY, 0.0f + rumbleZ);
    }
}
