package ata.stingray.core.scenes;

import android.os.Handler;
import android.support.v4.util.SimpleArrayMap;
import android.util.SparseArray;

import ata.stingray.core.StatsSimulator;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.actors.DriftArrowActor;
import ata.stingray.core.race.v2.ActionRecord;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.RaceAudioHelper;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.race.v2.boost.Boost;
import ata.stingray.core.resources.CarRequiredStats;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.RaceStats;
import ata.stingray.racetrack.RaceTrack;
import ata.stingray.stargazer.StingSurfaceView;
import ata.stingray.stargazer.common.FullscreenShaderQuad;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.BoneTrailActor;
import ata.stingray.stargazer.objects.ChargeGlowEffect;
import ata.stingray.stargazer.objects.ExhaustRibbonController;
import ata.stingray.stargazer.objects.LightningRibbonController;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.Shader;
import ata.stingray.stargazer.objects.ShatterGlassEmitter;
import ata.stingray.stargazer.objects.SkidTrailActor;
import ata.stingray.stargazer.objects.SmokeParticleEmitter;
import ata.stingray.stargazer.objects.Texture;
import ata.stingray.stargazer.objects.TrailActor;
import ata.stingray.stargazer.objects.WindRibbonController;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.squareup.otto.Bus;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class RaceScene extends Scene {

    /**
     * This resolves to "ata.stingray.core.scenes.RaceScene".
     */
    public static final String TAG = RaceScene.class.getCanonicalName();
    /**
     * This has the same value as the default trigger radius of EffectTriggerMarker, but the two
     * are separate constants, so changing one leaves the other at 10.
     */
    public static final float DISTANCE_TO_SHATTER = 10.0f;

    /**
     * OPPONENT and PLAYER are 0 and 1, so they are valid indices into two-slot per-car arrays.
     */
    public static final int OPPONENT = 0;
    public static final int PLAYER = 1;

    private Bus bus;
    private Handler handler;
    private int currentActionIndex;
    private WindRibbonController playerWindRibbonA, playerWindRibbonB, playerWindRibbonC, playerWindRibbonD, playerWindRibbonE, playerWindRibbonF;
    private SmokeParticleEmitter playerSmokeEmitter;
    private ChargeGlowEffect playerChargeEffect;
    private ArrayList<ExhaustRibbonController> playerExhaustControllers;
    private ArrayList<BoneTrailActor> playerBrakeLights;
    private SkidTrailActor playerSkidMarker;
    private float[] playerCarGlowColor, playerCarTargetGlowColor, playerCarColor;
    private float playerCarTimeToTargetGlow;
    private SparseArray<DriftArrowActor> driftArrows;
    private StingrayTechTree techTree;
    private StatsSimulator statsSimulator;
    private int[] arrowQualityColors;
    private ArgbEvaluator argbEvaluator;
    private LinkedList<ActionRecord> userActions;

    protected LightningRibbonController[] lightningRibbonControllers;
    private float lightningTimeLeft;
    private float[] lightningColor;

    protected float needlePosition;
    protected float smoothedNeedlePosition;
    protected float[] smoothedDriftAngle;
    protected float cameraAngleOffset, cameraDistanceOffset, cameraHeightOffset, cameraStraightBoostHeightOffset;

    private Texture[] avatarTextures;

    protected float[] carTransparency;
    protected float[] carDesiredTransparency;
    protected boolean[] carIsGhost;
    public static final String CAR_TRANSPARENCY_PARAMTER = "transparency";
    public static final float GHOST_TRANSPARENCY = 0.7f;

    private PostProcessEffect zoomBlurPostProcess, speedLinesPostProcess, avatarFacesPostProcess;
    private float speedLineOpacity;
    private float zoomBlurIntensity, zoomBlurTargetIntensity;
    /**
     * Sixteen floats hold one 4x4 matrix.
     */
    protected float[] glowProjectionMatrix = new float[16];
    protected float farClipPlane = 2048.0f;
    protected float glowFarClipPlaneRatio = 0.75f;
    /**
     * A near plane of 8 and a far plane of 2048 give a far-to-near ratio of 256. Lowering the near
     * plane raises that ratio and spreads depth precision thinner.
     */
    protected float nearClipPlane = 8.0f;
    protected float fishEye = 0.5f;

    private float[] currentCameraPosition;
    private float[] currentCameraTarget;
    private float currentCameraAngle;
    private ArrayList<LightSource> lightSources;
    private float cameraTargetRubberBanding;
    private float[] cameraDrift;
    private float cameraAngleRubberBanding;

    protected float backgroundYOffset = 0.08f;
    protected float backgroundYTile = 4.0f;
    protected float backgroundXTile = 6.0f;


    private boolean isUpdating;


    private float[] _getPositionAheadOfCarReturnValue;

    private boolean _hasSetup;

    private boolean simulationStarted;
    /**
     * These final fields have no initializer, so every constructor must assign each of them
     * exactly once or the class does not compile. The same holds for the other blank final fields
     * below.
     */
    public final float WIND_ACTIVATE_TIME;
    public final float TRAIL_ACTIVATE_TIME;
    public final float EXHAUST_ACTIVATE_TIME;


    static final String CAR_LEFT_WHEEL_NAME = "wheel_front_left";
    static final String CAR_RIGHT_WHEEL_NAME = "wheel_front_right";
    static final String CAR_REAR_LEFT_WHEEL_NAME = "wheel_back_left";
    static final String CAR_REAR_RIGHT_WHEEL_NAME = "wheel_back_right";

    public final String[][] CAR_WHEEL_SMOKE_COMPONENTS;

    public final String[] EXHAUST_BONE_NAMES;
    public final String[] BRAKE_LIGHT_BONE_NAMES;


    public static final String[] CAR_BRAKELIGHT_COMPONENTS = {"lights"};
    /**
     * The order is front-left, back-left, front-right, back-right, unlike the wheel bone names
     * above, which go front then rear. Any code that pairs these by position depends on this
     * order.
     */
    public static final String[] CAR_SKID_MARK_COMPONENTS = {"wheel_fl", "wheel_bl", "wheel_fr", "wheel_br"};
    public static final String[] GHOST_CAR_HIDDEN_COMPONENTS = {"bodyShell", "bodyLeftShell", "bodyRightShell", "bodyTopShell", "shadow"};

    private static final String[] CAR_LIGHTED_COMPONENTS = {"body", "body_left", "body_right", "body_top", "windshield"};

    private static final String BALANCE_WHEEL_ACTOR = "balance_bar.actor";
    private static final String BALANCE_WHEEL_NEEDLE_ACTOR = "balance_bar_needle.actor";

    private static final String BALANCE_WHEEL_PRIMARY_COMPONENT = "balance_bar";
    /**
     * These strings must match the uniform names declared in the balance bar shader.
     */
    private static final String BALANCE_WHEEL_GREEN_ZONE_UNIFORM_NAME = "greenWidth";
    private static final String BALANCE_WHEEL_YELLOW_ZONE_UNIFORM_NAME = "yellowWidth";
    private static final String BALANCE_WHEEL_PRIMARY_BONE = "root";
    private static final float BALANCE_WHEEL_HEIGHT = 10f;
    /**
     * This is 0.1 above BALANCE_WHEEL_HEIGHT, so the needle is not placed in the same plane as the
     * bar.
     */
    private static final float BALANCE_WHEEL_NEEDLE_HEIGHT = 10.1f;
    /**
     * Balance wheel sizes are bounded from 0.01 to 4.0, and the lower bound stays above zero.
     */
    private static final float BALANCE_WHEEL_MIN_SIZE = 0.01f;
    private static final float BALANCE_WHEEL_MAX_SIZE = 4.0f;

    private static final float ZOOM_CENTER_X = 0.5f;
    private static final float ZOOM_CENTER_Y = 0.7f;
    private float simulationSpeedFactor;

    private static final float PLAYER_CAR_GLOW_DEFAULT_TIME_TO_CHANGE = 500.0f;

    /**
     * The flash lasts 70 and the settle 300 in the same time unit, so the settle runs more than
     * four times longer.
     */
    private static final float DRIFT_PAD_FLASH_TIME = 70.0f;
    private static final float DRIFT_PAD_SETTLE_TIME = 300.0f;


    private float postRaceTime;
    private float cameraDistanceFromCar;
    private float cameraHeightFromCar;
    private boolean speedLinesEnabled;

    static final String BUILDING_COMPONENT = "building";
    static final String PROP_COMPONENT = "prop";
    static final String ROOT_BONE_NAME = "root";
    private static final int NUM_LIGHTNING_BOLTS = 8;

    static final float BUILDING_VISIBILITY_RANGE = 2000.0f;
    /**
     * 2000 * 0.75 = 1500, so props stop 500 units short of the building range. Both prop fade
     * distances below lie inside this range.
     */
    static final float PROP_RENDER_DISTANCE = BUILDING_VISIBILITY_RANGE * 0.75f;
    /**
     * The fade spans 768 - 128 = 640 units. The start must stay below the end.
     */
    private static final float PROP_FADE_START_DISTANCE = 128f;
    private static final float PROP_FADE_END_DISTANCE = 768f;

    static final String CAR_CHASIS_NAME = "chasis";

    private static final float BALANCE_WHEEL_TILT_ANGLE = 1.0995574f;

    // Gravitational acceleration
    private static final float g = 9.8f;

    // Uniform names that the car uses
    static final String CAR_POSITION_UNIFORM_NAME = "carPosition";
    /**
     * This must match the uniform name declared in the car shader.
     */
    static final String CAR_DISTANCE_UNIFORM_NAME = "carDistance";

    float[] lastCameraTarget;
    float[] lastCameraPosition;

    DriftArrowActor lastActor;
    private int gear;

    private double accumulatedRaceTime;
    private ArrayList<RaceTrack.RacePad> racepadLocations;
    FullscreenShaderQuad skyShader;
    private Texture skyTexture;
    private Texture skyForegroundTexture;
    private float accumulatedDT = 0.0f;
    public final int START_SEGMENTS;
    public final int PREPARE_SEGMENTS;
    private String cityTexture = "city_textures/city_matte.png";
    /**
     * This is null by default, unlike the main city texture, so code reading it must allow for no
     * foreground texture.
     */
    private String cityTextureForeground = null;
    private Random random;

    // Per-car variables:
    private Actor[] actors;
    private TrailActor[] trailActors;
    private boolean[] showingTrail;
    private LinkedList<ActionRecord> actionHistory;
    private float[][] carPosition;
    private int[] segments;
    private float[] inSegPosition;
    private float[] lastSpeeds;
    private RaceLine.Corner[] nextCorner;
    private int[] cornerId;
    private float[] racePositions;
    private boolean[] finished;
    private boolean[] winner;
    private float[] finishTime;
    private RaceLine.Path[] paths;
    private RaceLine.Spline[] splines;
    private float[][] lengths;
    private float[] totalLengths;
    private float[] drift;
    private float[][] avgDrift;
    private float[] lastAvgDrift;
    private boolean[] inDriftSection;
    private boolean[] inStraightSection;
    private boolean[] inCornerMiddle;
    private Driver.Stats[] driverStats;
    private RaceStats[] baseRaceStats;
    private CarStats[] carStats;
    private CarRequiredStats[] requiredStats;
    private String engineEvent;

    private float[] gearTopSpeed;

    // Simulation state
    private float[] speeds;
    private float rpm;
    private float rpmMultiplier;
    private float rpmFinal;
    private float rpmRedLine;

    private double[][] bodyRockQuaternion;
    private double[][] bodyRestQuaternion;
    private double[][] bodyAngularVelocity;
    private double[] quaternionIdentity;
    private double[] bodyRestVector;
    private double bodyAngularDampening;
    private double bodyAngularSpinginess;

    boolean componentsSortOrderDirtyFlag;

    private RaceAudioHelper audioHelper;

    private float cameraLookAheadDistance;

    private Runnable enableSkidAudio;
    private Runnable disableSkidAudio;
    private int skidSustain;
    private ArrayList<FlashEffect> flashEffects;
    private float driftBobPhase;

    public final String STRAIGHT_SIGN_ACTOR;
    public final String DRIFT_SIGN_ACTOR;
    public final String DRIFT_EXIT_SIGN_ACTOR;
    public final String DRIFT_PAD_ACTOR;
    public final String DRIFT_CHEVRON_ACTOR;
    public final float DRIFT_SIGN_HEIGHT;
    public final float DRIFT_BOB_AMPLITUDE;
    public final float DRIFT_BOB_SPEED;
    ArrayList<Actor> driftEntryExitSigns;
    ArrayList<Actor> driftPads;
    SimpleArrayMap<Integer, Boolean> driftIconIsHidden;



    protected ArrayList<EffectTriggerMarker> shatterPoints;
    protected ShatterGlassEmitter shatterGlassEmitter;
    protected int nextShatterPoint;

    // Color change of an actor: a quick flash to one color that then settles to another
    private class FlashEffect {
        /**
         * animationFrame always starts at 0, so a new effect plays from the start of the flash.
         */
        public FlashEffect(Actor actor, float flashR, float flashG, float flashB, float settleR, float settleG, float settleB) {
            this.actor = actor;
            this.animationFrame = 0.0f;
            this.flashR = flashR;
            this.flashG = flashG;
            this.flashB = flashB;
            this.settleR = settleR;
            this.settleG = settleG;
            this.settleB = settleB;
        }
        Actor actor;
        float animationFrame;
        float flashR, flashG, flashB;
        float settleR, settleG, settleB;
    }

    protected class LightSource {
        /**
         * The color array must hold at least three entries. Only the first three are copied, a
         * shorter array throws ArrayIndexOutOfBoundsException, and null throws
         * NullPointerException. The white default is always overwritten.
         */
        public LightSource(float x, float y, float intensity, float[] color) {
            this.x = x;
            this.y = y;
            this.intensity = intensity;
            // Copy the color so the caller's array is not shared between light sources
            for(int i = 0; i < 3; i++ )
                this.color[i] = color[i];
        }
        float intensity;
        float x,y;
        float[] color = {1,1,1};
    }

    protected class EffectTriggerMarker {
        /**
         * This form fixes triggerRadius at 10; use the other constructor for any other radius. The
         * effect position is stored apart from the trigger position, so the two may differ.
         */
        public EffectTriggerMarker(float x, float y, float z, float effectX, float effectY, float effectZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.effectX = effectX;
            this.effectY = effectY;
            this.effectZ = effectZ;
            triggerRadius = 10.0f;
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
        /**
         * Each marker gets its own empty lists, so markers never share show or hide sets.
         */
        public ArrayList<Actor> actorsToShow = new ArrayList<Actor>();
        public ArrayList<Actor> actorsToHide = new ArrayList<Actor>();
        float x,y,z;
        float effectX, effectY, effectZ;
        float triggerRadius;
    }

    protected class BatchActorLocation {
        /**
         * endX and endY are boxed, so either may be null. The constructor stores them without
         * unboxing, so a null does not fail here. Opacity starts at 1 for a visible actor and at 0
         * for a hidden one.
         */
        public BatchActorLocation(Actor actor, float x, float y, Float endX, Float endY, boolean visible) {
            this.actor = actor;
            this.x = x;
            this.y = y;
            this.endX = endX;
            this.endY = endY;
            this.visible = visible;
            if (this.visible) {
                this.opacity = 1.0f;
            } else {
                this.opacity = 0.0f;
            }
        }
        Actor actor;
        float x,y;
        Float endX, endY;
        boolean visible;
        float opacity;
    }

    protected class ActorLocation {
        public ActorLocation(Actor actor, float x, float y) {
            this.actor = actor;
            this.x = x;
            this.y = y;
        }
        Actor actor;
        float x,y;
    }

    private int countdownStage;
    private float countdownCameraTimer;
    private boolean sentPrepare;
    private Actor finishLineActor;
    private Actor guideline;
    private float entryZoneEarlyPosition;
    private float entryZoneOptimalPosition;
    private float entryZoneLatePosition;
    private float exitZoneEarlyPosition;
    private float exitZoneOptimalPosition;
    private float exitZoneLatePosition;
    private float[] finishAnimationTime;
    private float[] driftMissTargetDistance;
    private float[] driftMissDistance;
    /**
     * Java cannot create an array of a generic type directly, so filling this field needs a raw
     * array and an unchecked cast.
     */
    private List<Boost>[] userBoosts;


    // Magic numbers
    private final int SYSTEM_TIME_TO_RACE_TIME;

    private int entryZoneOptimalSegment;
    private int exitZoneOptimalSegment;

    private float tireSpinAngle;

    private float driftRPMMultiplier;

    private float exitTimingQuality;
    private int exitState;
    private float entryTimingQuality;
    private int entryState;
    private float[] nextAllowedSpeed;

    public final float MISSED_BOOST_BUFFER;

    //AI Information
    private boolean aiAction;
    private float aiActionQuality;

    Actor raceTrack;
    Actor playerCar;
    ArrayList<Actor> cars;

    ArrayList<ActorLocation> buildings;
    ArrayList<ActorLocation> props;
    ArrayList<BatchActorLocation> batchActorLocations;
    private int _lastHiddenPropIndex;
    private float[] _vecToLight;
    private RaceLine.Spline ghostSpline;
    private int[] _updateGhostCarUserSet;
    private double[] _drift;
    private double[] _spinTires;
    private double[] _spinAndDrift;
    private double[] _bodyRockQuat;
    private double[] _slerpDiff;
    private double[] _balanceWheelQuaternionSpin;
    private double[] _balanceWheelQuaternionTilt;
    private double[] _balanceWheelQuaternionToCamera;
    private double[] _balanceWheelOrientationQuat;
    private double[] _balanceWheelFinalQuat;
    private Actor balanceWheel;
    private Actor balanceWheelNeedle;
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
    private boolean balanceWheelEnabled;
    private BalanceBarController.NeedleZone balanceWheelNeedleZone;
    private boolean balanceWheelDirtyFlag;
    private float driftAngleForAudio;
    private RaceLine raceLine;
    private boolean isSkidAudioEnabled;

    private Shader carGlowShader;
    public long tempTime;
    private StingSurfaceView stingSurfaceView;

    float[] cameraVelocity;

    float[] cameraTargetVelocity;
    private float xVelocity;
    private float yVelocity;
    private float lastX;
    private float lastY;
    private boolean fingerDown;
    private float[] inverseProjectionMatrix;
    private float[] viewProjectionMatrix;
    private float[] userCarPosition;
    private float[] userCarRotation;
    private float[] viewAxis;

    public static final float MIN_ENTRY_EXIT_PERCENTAGE = 0.5f;
    /**
     * MIN_ENTRY_EXIT_PERCENTAGE is a fraction, so 0.5 means half.
     */
    public static final float MAX_ENTRY_EXIT_SIZE=15f;

    private TutorialHelper tutorialHelper;
}
