package ata.stingray.core.scenes;
import android.support.v4.util.SimpleArrayMap;
import android.util.SparseArray;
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
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.Shader;
import ata.stingray.stargazer.objects.SmokeParticleEmitter;
import ata.stingray.stargazer.objects.Texture;
import ata.stingray.stargazer.objects.TrailActor;
import ata.stingray.stargazer.objects.WindRibbonController;

import com.nineoldandroids.animation.ArgbEvaluator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Scene for a race between two cars. Every per-car array below has length 2 and is indexed by the
 * same car slot, so one slot means one car in all of them.
 */
public class RaceScene extends Scene {

    private RaceAudioHelper audioHelper;

    public final int START_SEGMENTS = 7;
    public final int PREPARE_SEGMENTS = 35;

    public final float MISSED_BOOST_BUFFER = 2.0f;

    // Actors
    public final String STRAIGHT_SIGN_ACTOR = "drift_straightsign.actor";
    public final String DRIFT_SIGN_ACTOR = "drift_driftsign.actor";
    public final String DRIFT_EXIT_SIGN_ACTOR = "drift_exitsign.actor";
    public final String DRIFT_PAD_ACTOR = "drift_driftpad.actor";
    public final String DRIFT_CHEVRON_ACTOR = "props_arrow.actor";

    public final float DRIFT_SIGN_HEIGHT = 13f;
    public final float DRIFT_BOB_AMPLITUDE = 5f;
    public final float DRIFT_BOB_SPEED = 0.005f;

    ArrayList<Actor> driftEntryExitSigns = new ArrayList<Actor>();
    ArrayList<Actor> driftPads = new ArrayList<Actor>();

    private Actor finishLineActor = null;

    // Per-segment flag for whether the drift arrows are hidden.
    SimpleArrayMap<Integer, Boolean> driftIconIsHidden = new SimpleArrayMap<Integer, Boolean>();

    // Current phase of the drift sign bobbing
    private float driftBobPhase = 0f;

    private ArrayList<FlashEffect> flashEffects = new ArrayList<FlashEffect>();

    public final float WIND_ACTIVATE_TIME = 300f;
    public final float TRAIL_ACTIVATE_TIME = 300f;
    public final float EXHAUST_ACTIVATE_TIME = 150f;

    public final String[] EXHAUST_BONE_NAMES = new String[]{
            "exhaust_01",
            "exhaust_02",
            "exhaust_03",
            "exhaust_04",
            "exhaust01",
            "exhaust02"
    };
    public final String[] BRAKE_LIGHT_BONE_NAMES = new String[]{
            "taillight_01",
            "taillight_02",
            "taillight_03",
            "taillight_04"
    };

    public final String[][] CAR_WHEEL_SMOKE_COMPONENTS = new String[][]{
            new String[]{"wheel_fl", "wheel_fr"},
            new String[]{"wheel_bl", "wheel_br"},
            new String[]{"wheel_fl", "wheel_bl", "wheel_fr", "wheel_br"}
    };

    // Balance meter
    private Actor balanceWheel = null;
    private Actor balanceWheelNeedle = null;
    private boolean balanceWheelEnabled = false;
    private float balanceWheelNeedlePosition = 0.5f;
    private float balanceWheelCenterPosition = 0.5f;
    /**
     * The smoothed values start equal to their unsmoothed ones, so the first frame has no gap
     * between them to close.
     */
    private float balanceWheelNeedlePositionSmooth = 0.5f;
    private float balanceWheelCenterPositionSmooth = 0.5f;
    private float balanceWheelSafeSize = 0.0f;
    private float balanceWheelWarnSize = 0.0f;
    /**
     * Colors are RGBA with each component in 0..1, and alpha is 1 in all three.
     */
    private float[] balanceWheelSafeColor = new float[]{0f, 1.0f, 0.588f, 1f};
    private float[] balanceWheelWarningColor = new float[]{1f, 1f, 0f, 1f};
    private float[] balanceWheelBadColor = new float[]{0.5f, 0.5f, 0.5f, 1f};

    private float balanceWheelSize = 0.01f;
    private float balanceWheelTargetSize = 0.01f;
    private BalanceBarController.NeedleZone balanceWheelNeedleZone = BalanceBarController.NeedleZone.GOOD;
    private boolean balanceWheelDirtyFlag = false;

    private Random random = new Random();

    /**
     * Slot 0 and slot 1 must be filled together with the other per-car arrays. A null slot here is
     * read as a missing car.
     */
    private Actor[] actors = new Actor[2];
    private TrailActor[] trailActors = new TrailActor[2];
    private boolean[] showingTrail = new boolean[2];
    private Driver.Stats[] driverStats = new Driver.Stats[2];
    private RaceStats[] baseRaceStats = new RaceStats[2];
    private CarRequiredStats[] requiredStats = new CarRequiredStats[2];
    private CarStats[] carStats = new CarStats[2];
    private LinkedList<ActionRecord> actionHistory = new LinkedList<ActionRecord>();
    private float[][] carPosition = new float[2][];
    private int[] segments = new int[2];
    private float[] inSegPosition = new float[2];
    private RaceLine.Corner[] nextCorner = new RaceLine.Corner[2];
    private int[] cornerId = new int[2];
    private float[] speeds = new float[2];
    private float[] lastSpeeds = new float[2];
    private float[] nextAllowedSpeed = new float[2];
    private float[] racePositions = new float[2];
    private boolean[] finished = new boolean[2];
    private boolean[] winner = new boolean[2];
    private float[] finishTime = new float[2];
    private RaceLine.Path[] paths = new RaceLine.Path[2];
    private RaceLine.Spline[] splines = new RaceLine.Spline[2];
    private float[][] lengths = new float[2][];
    private float[] totalLengths = new float[2];
    private float[] drift = new float[2];
    /**
     * Each car keeps 30 drift samples. Code that walks this buffer must stay within that length.
     */
    private float[][] avgDrift = new float[2][30];
    private float[] lastAvgDrift = new float[2];
    private boolean[] inDriftSection = new boolean[]{false, false};
    private boolean[] inStraightSection = new boolean[]{false, false};
    private boolean[] inCornerMiddle = new boolean[]{false, false};
    private double bodyAngularDampening = 0.175;
    private double bodyAngularSpinginess = 0.05;
    /**
     * Quaternions are stored as {x, y, z, w}, so {0, 0, 0, 1} is the identity rotation. Each car
     * starts at rest with no rocking.
     */
    private double[][] bodyRockQuaternion = new double[][]{{0.0, 0.0, 0.0, 1.0}, {0.0, 0.0, 0.0, 1.0}};
    private double[][] bodyRestQuaternion = new double[][]{{0.0, 0.0, 0.0, 1.0}, {0.0, 0.0, 0.0, 1.0}};
    private double[][] bodyAngularVelocity = new double[][]{{0.0, 0.0, 0.0, 1.0}, {0.0, 0.0, 0.0, 1.0}};
    private double[] quaternionIdentity = new double[]{0.0, 0.0, 0.0, 1.0};
    /**
     * w is 0 here, so this is a direction vector rather than a rotation.
     */
    private double[] bodyRestVector = new double[]{1.0, 1.0, 1.0, 0.0};
    private float[] finishAnimationTime = new float[]{0f, 0f};
    private float postRaceTime = 1750f;
    private float[] driftMissTargetDistance = new float[2];
    private float[] driftMissDistance = new float[2];
    /**
     * Java cannot create an array of a generic type, so a raw List array is used. Only Boost lists
     * should be stored in it.
     */
    private List<Boost>[] userBoosts = new List[2];
    /**
     * SparseArray keys on primitive ints, so segment lookups avoid boxing. The SimpleArrayMap
     * above boxes its Integer keys.
     */
    private SparseArray<DriftArrowActor> driftArrows = new SparseArray<DriftArrowActor>();
    private final int SYSTEM_TIME_TO_RACE_TIME = 1;
    private float simulationSpeedFactor = 1f;
    private float[] userCarPosition = new float[]{0f, 0f, 0f};
    private float[] userCarRotation = new float[]{0f, 0f, 0f};

    // Camera
    private float cameraLookAheadDistance = 50f;
    private float cameraDistanceFromCar = 90f;
    private float cameraHeightFromCar = 40f;
    private float cameraAngleRubberBanding = 0.15f;
    private float cameraTargetRubberBanding = 0.2f;
    /**
     * -1.5707964f is -π/2 as a float.
     */
    private float currentCameraAngle = -1.5707964f;
    private float[] currentCameraTarget = new float[]{0f, 0f, 0f};
    private float[] currentCameraPosition = new float[]{0f, 0f, 0f};
    protected float cameraAngleOffset = 0f;
    protected float cameraDistanceOffset = 0f;
    protected float cameraHeightOffset = 0f;
    protected float cameraStraightBoostHeightOffset = 0f;

    // Post processing
    private Scene.PostProcessEffect zoomBlurPostProcess = null;
    private Scene.PostProcessEffect speedLinesPostProcess = null;
    private Scene.PostProcessEffect avatarFacesPostProcess = null;
    private Texture[] avatarTextures = new Texture[]{null, null};
    private boolean speedLinesEnabled = false;
    private float speedLineOpacity = 1f;
    private float zoomBlurIntensity = 0f;
    private float zoomBlurTargetIntensity = 0f;

    private Shader carGlowShader = null;
    private SmokeParticleEmitter playerSmokeEmitter = null;

    private WindRibbonController playerWindRibbonA = null;
    private WindRibbonController playerWindRibbonB = null;
    private WindRibbonController playerWindRibbonC = null;
    private WindRibbonController playerWindRibbonD = null;

    public RaceScene() {
        super();

        playerWindRibbonE = null;
        playerWindRibbonF = null;

        playerChargeEffect = null;

        playerExhaustControllers = new ArrayList<>();
        playerBrakeLights = new ArrayList<>();

        playerSkidMarker = null;

        playerCarGlowColor = new float[]{0f, 0f, 0f};
        playerCarTargetGlowColor = new float[]{0f, 0f, 0f};
        playerCarTimeToTargetGlow = 0f;

        playerCarColor = new float[]{0f, 0f, 0f, 0f};

        carIsGhost = new boolean[]{false, false};

        carTransparency = new float[]{0f, 0f};
        carDesiredTransparency = new float[]{0.7f, 0.7f};

        shatterPoints = new ArrayList<>();
        nextShatterPoint = 0;

        lightningRibbonControllers = null;
        lightningTimeLeft = 0f;
        lightningColor = new float[]{0f, 0f, 1f};

        needlePosition = 0.5f;
        smoothedNeedlePosition = 0.5f;
        smoothedDriftAngle = new float[]{0.5f, 0.5f};

        lightSources = new ArrayList<>();

        // Camera Drift
        cameraDrift = new float[]{0f, 0f, 0f};

        tireSpinAngle = 0f;

        tempTime = 0;

        stingSurfaceView = null;

        // Flag for countdown
        countdownStage = -1;
        countdownCameraTimer = 0f;

        isUpdating = true;

        gear = 1;
        driftRPMMultiplier = 0;
        aiAction = false;
        aiActionQuality = 1f;
        // These are plain 0xRRGGBB values with a zero top byte. Read as ARGB ints by the evaluator
        // below, that byte is the alpha channel.
        arrowQualityColors = new int[]{0xf80051, 0xeae54d, 0x0eea11};
        argbEvaluator = new ArgbEvaluator();

        userActions = new LinkedList<ActionRecord>();

        // Cleared before setup() runs, so the flag only reports true once setup has finished.
        _hasSetup = false;

        skyShader = null;
        skyTexture = null;
        skyForegroundTexture = null;

        // 16 floats hold one 4x4 matrix.
        inverseProjectionMatrix = new float[16];
        viewProjectionMatrix = new float[16];

        raceTrack = null;

        buildings = new ArrayList<>();
        props = new ArrayList<>();
        batchActorLocations = new ArrayList<>();

        cars = new ArrayList<Actor>();
        playerCar = null;

        viewAxis = new float[3];

        _lastHiddenPropIndex = 0;

        simulationStarted = false;

        // The float literals are widened to double, so these arrays hold exact zeros.
        _drift = new double[]{0.0f, 0.0f, 0.0f, 0.0f};
        _spinTires = new double[]{0.0f, 0.0f, 0.0f, 0.0f};
        _spinAndDrift = new double[4];
        _bodyRockQuat = new double[4];
        _slerpDiff = new double[4];

        driftAngleForAudio = 0f;
        _vecToLight = new float[]{0, 0};

        _updateGhostCarUserSet = new int[]{1, 0};

        // Balance meter
        _balanceWheelQuaternionSpin = new double[]{0.0f, 0.0f, 0.0f, 1.0f};
        _balanceWheelQuaternionTilt = new double[]{0.0f, 0.0f, 0.0f, 1.0f};
        _balanceWheelQuaternionToCamera = new double[]{0.0f, 0.0f, 0.0f, 1.0f};
        _balanceWheelOrientationQuat = new double[]{0.0f, 0.0f, 0.0f, 1.0f};
        _balanceWheelFinalQuat = new double[]{0.0f, 0.0f, 0.0f, 1.0f};

        componentsSortOrderDirtyFlag = true;

        isSkidAudioEnabled = false;
        // audioHelper is read when run() executes, not when this Runnable is built. It is still
        // null at this point, so it must be assigned before either skid Runnable is run.
        enableSkidAudio = new Runnable() {
            public void run() {
                audioHelper.enterCorner();
            }
        };
        disableSkidAudio = new Runnable() {
            public void run() {
                audioHelper.exitCorner();
            }
        };

        lastCameraPosition = new float[]{0f, 0f, 0f};
        lastCameraTarget = new float[]{0f, 0f, 0f};
        _getPositionAheadOfCarReturnValue = new float[3];
        cameraVelocity = new float[]{0f, 0f, 0f};
        cameraTargetVelocity = new float[]{0f, 0f, 0f};
        lastActor = null;
        skidSustain = 0;

        lastX = 0;
        lastY = 0;
        xVelocity = 0;
        yVelocity = 0;
        fingerDown = false;

        // Runs last so that every field assigned above already holds its starting value when
        // setup() reads it; calling it earlier would expose nulls and zeroed defaults.
        setup();
    }
}
