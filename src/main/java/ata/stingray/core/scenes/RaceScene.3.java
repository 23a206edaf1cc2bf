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
import ata.stingray.stargazer.StingSurfaceView;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.ChargeGlowEffect;
import ata.stingray.stargazer.objects.LightningRibbonController;
import ata.stingray.stargazer.objects.ParticleSystemActor;
import ata.stingray.stargazer.objects.RibbonTrailActor;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.Shader;
import ata.stingray.stargazer.objects.ShatterGlassEmitter;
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
    public final int START_SEGMENTS = 7;
    public final int PREPARE_SEGMENTS = 35;
    public final float MISSED_BOOST_BUFFER = 2.0f;
    public final String STRAIGHT_SIGN_ACTOR = "drift_straightsign.actor";
    public final String DRIFT_SIGN_ACTOR = "drift_driftsign.actor";
    public final String DRIFT_EXIT_SIGN_ACTOR = "drift_exitsign.actor";
    public final String DRIFT_PAD_ACTOR = "drift_driftpad.actor";
    public final String DRIFT_CHEVRON_ACTOR = "props_arrow.actor"; // Prop to place for drift chevrons
    public final float DRIFT_SIGN_HEIGHT = 13f; // Vertical offset for signs
    public final float DRIFT_BOB_AMPLITUDE = 5.0f;
    public final float DRIFT_BOB_SPEED = 0.005f;
    private RaceAudioHelper audioHelper;
    ArrayList<Actor> driftEntryExitSigns = new ArrayList<Actor>();
    ArrayList<Actor> driftPads = new ArrayList<Actor>();
    private Actor finishLineActor = null;
    SimpleArrayMap<Integer, Boolean> driftIconIsHidden = new SimpleArrayMap<Integer, Boolean>(); // Hidden/shown history for drift icons
    private float driftBobPhase = 0.0f;

    private ArrayList<FlashEffect> flashEffects = new ArrayList<>();

    public final float WIND_ACTIVATE_TIME = 300;    // time at which wind effects kick in
    public final float TRAIL_ACTIVATE_TIME = 300;   // time at which trail effects kick in
    public final float EXHAUST_ACTIVATE_TIME = 150; // time at which exhaust effects kick in

    public final String[] EXHAUST_BONE_NAMES = {"exhaust_01", "exhaust_02", "exhaust_03", "exhaust_04", "exhaust01", "exhaust02"};
    public final String[] BRAKE_LIGHT_BONE_NAMES = {"taillight_01", "taillight_02", "taillight_03", "taillight_04"};
    public final String[][] CAR_WHEEL_SMOKE_COMPONENTS = {{"wheel_fl", "wheel_fr"}, {"wheel_bl", "wheel_br"}, {"wheel_fl", "wheel_bl", "wheel_fr", "wheel_br"}};

    private Actor balanceWheel = null;
    private Actor balanceWheelNeedle = null;

    private boolean balanceWheelEnabled = false;
    private float balanceWheelNeedlePosition = 0.5f;
    private float balanceWheelCenterPosition = 0.5f;
    private float balanceWheelNeedlePositionSmooth = 0.5f;
    private float balanceWheelCenterPositionSmooth = 0.5f;

    private float balanceWheelSafeSize = 0.0f;
    private float balanceWheelWarnSize = 0.0f;

    /**
     * The colors are RGBA, with each component from 0 to 1.
     */
    private float[] balanceWheelSafeColor = new float[]{0, 1f, 0.588f, 1};
    private float[] balanceWheelWarningColor = new float[]{1, 1, 0, 1};
    private float[] balanceWheelBadColor = new float[]{0.5f, 0.5f, 0.5f, 1};

    private float balanceWheelSize = 0.01f;
    private float balanceWheelTargetSize = 0.01f;
    private BalanceBarController.NeedleZone balanceWheelNeedleZone = BalanceBarController.NeedleZone.GOOD;

    private boolean balanceWheelDirtyFlag = false;

    // These fields should be set in order to update the scene...
    private Random random = new Random();
    /**
     * The per-car arrays below all have length 2 and are indexed by the same car slot.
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

    // Currently drifting
    private float[] drift = new float[2];
    // Recent track drift samples per car
    private float[][] avgDrift = new float[2][30];
    private float[] lastAvgDrift = new float[2];

    private boolean[] inDriftSection = {false, false};
    private boolean[] inStraightSection = {false, false};
    private boolean[] inCornerMiddle = {false, false};

    private double bodyAngularDampening = 0.175; // lower = slower, higher = faster
    private double bodyAngularSpinginess = 0.05; // lower = slower, higher = faster
    /**
     * Quaternions are stored as {x, y, z, w} with w last, matching quaternionIdentity, so both
     * cars start at the identity rotation.
     */
    private double[][] bodyRockQuaternion = {
            {0.00, 0.00, 0, 1.0},
            {0.00, 0.00, 0, 1.0}
    };

    private double[][] bodyRestQuaternion = {
            {0.00, 0.00, 0, 1.0},
            {0.00, 0.00, 0, 1.0}
    };

    private double[][] bodyAngularVelocity = {
            {0.00, 0.00, 0.00, 1.0},
            {0.00, 0.00, 0.00, 1.0}
    };

    private double[] quaternionIdentity = {0.00, 0.00, 0.00, 1.00};

    private double[] bodyRestVector = {1.00, 1.00, 1.00, 0.00};

    // How long the current finish animation has been playing
    private float[] finishAnimationTime = {0, 0};

    // How long the finish animation should last
    private float postRaceTime = 1750;

    private float[] driftMissTargetDistance = new float[2];
    private float[] driftMissDistance = new float[2];

    /**
     * Java cannot create an array of a generic type, so a raw List array is used and the unchecked
     * warning is suppressed. Each entry stays null until it is assigned.
     */
    @SuppressWarnings("unchecked")
    private List<Boost>[] userBoosts = new List[2];

    private SparseArray<DriftArrowActor> driftArrows = new SparseArray<>();

    private final int SYSTEM_TIME_TO_RACE_TIME = 1;
    private float simulationSpeedFactor = 1.0f;

    // Stuff for following the player's car...
    private float[] userCarPosition = {0, 0, 0};
    private float[] userCarRotation = {0, 0, 0};

    private float cameraLookAheadDistance = 50f;
    private float cameraDistanceFromCar = 90f;
    private float cameraHeightFromCar = 40f;
    private float cameraAngleRubberBanding = 0.15f;
    private float cameraTargetRubberBanding = 0.2f;
    private float currentCameraAngle = (float) -(Math.PI / 2.0);
    private float[] currentCameraTarget = {0, 0, 0};
    private float[] currentCameraPosition = {0, 0, 0};

    protected float cameraAngleOffset = 0f;
    protected float cameraDistanceOffset = 0f;
    protected float cameraHeightOffset = 0f;
    protected float cameraStraightBoostHeightOffset = 0f;

    private PostProcessEffect zoomBlurPostProcess = null;
    private PostProcessEffect speedLinesPostProcess = null;
    private PostProcessEffect avatarFacesPostProcess = null;

    private Texture[] avatarTextures = new Texture[]{null, null};

    private boolean speedLinesEnabled = false;

    private float speedLineOpacity = 1.0f;
    private float zoomBlurIntensity = 0.0f;
    private float zoomBlurTargetIntensity = 0.0f;

    private Shader carGlowShader = null;
    private SmokeParticleEmitter playerSmokeEmitter = null;
    private WindRibbonController playerWindRibbonA = null;
    private WindRibbonController playerWindRibbonB = null;
    private WindRibbonController playerWindRibbonC = null;
    private WindRibbonController playerWindRibbonD = null;

    /**
     * Construct a new RaceScene with the given blend mode and alpha.
     *
     * @param blendMode
     * @param alpha
     */
    public RaceScene(BlendMode blendMode, float alpha) {
        super();
        playerWindRibbonE = null;
        playerWindRibbonF = null;
        playerChargeEffect = null;
        playerExhaustControllers = new ArrayList<>();
        playerBrakeLights = new ArrayList<>();
        playerSkidMarker = null;
        playerCarGlowColor = new float[]{0f, 0f, 0f};
        playerCarTargetGlowColor = new float[]{0f, 0f, 0f};
        playerCarTimeToTargetGlow = 0.0f;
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
        cameraDrift = new float[]{0.0f, 0.0f, 0.0f};
        tireSpinAngle = 0.0f;
        tempTime = 0L;
        stingSurfaceView = null;
        countdownStage = -1;
        countdownCameraTimer = 0f;
        isUpdating = true;
        gear = 1;
        driftRPMMultiplier = 0f;
        aiAction = false;
        aiActionQuality = 1f;
        arrowQualityColors = new int[]{0xf80051, 0xeae54d, 0x0eea11};
        argbEvaluator = new ArgbEvaluator();
        userActions = new LinkedList<>();
        _hasSetup = false;
        skyShader = null;
        skyTexture = null;
        skyForegroundTexture = null;
        inverseProjectionMatrix = new float[16];
        viewProjectionMatrix = new float[16];
        raceTrack = null;
        buildings = new ArrayList<>();
        props = new ArrayList<>();
        batchActorLocations = new ArrayList<>();
        cars = new ArrayList<>();
        playerCar = null;
        viewAxis = new float[3];
        _lastHiddenPropIndex = 0;
        simulationStarted = false;
        _drift = new double[]{0.0, 0.0, 0.0, 0.0};
        _spinTires = new double[]{0.0, 0.0, 0.0, 0.0};
        _spinAndDrift = new double[4];
        _bodyRockQuat = new double[4];
        _slerpDiff = new double[4];
        driftAngleForAudio = 0.0f;
        _vecToLight = new float[]{0.0f, 0.0f};
        _updateGhostCarUserSet = new int[]{1, 0};
        _balanceWheelQuaternionSpin = new double[]{0.0, 0.0, 0.0, 1.0};
        _balanceWheelQuaternionTilt = new double[]{0.0, 0.0, 0.0, 1.0};
        _balanceWheelQuaternionToCamera = new double[]{0.0, 0.0, 0.0, 1.0};
        _balanceWheelOrientationQuat = new double[]{0.0, 0.0, 0.0, 1.0};
        _balanceWheelFinalQuat = new double[]{0.0, 0.0, 0.0, 1.0};
        componentsSortOrderDirtyFlag = true;
        isSkidAudioEnabled = false;
        // The runnable reads audioHelper when it runs, not when it is built, so setAudioHelper
        // must be called before either skid runnable runs; otherwise run() throws a
        // NullPointerException.
        enableSkidAudio = new Runnable() {
            @Override
            public void run() {
                audioHelper.enterCorner();
            }
        };
        disableSkidAudio = new Runnable() {
            @Override
            public void run() {
                audioHelper.exitCorner();
            }
        };
        lastCameraPosition = new float[]{0.0f, 0.0f, 0.0f};
        lastCameraTarget = new float[]{0.0f, 0.0f, 0.0f};
        _getPositionAheadOfCarReturnValue = new float[3];
        cameraVelocity = new float[]{0.0f, 0.0f, 0.0f};
        cameraTargetVelocity = new float[]{0.0f, 0.0f, 0.0f};
        lastActor = null;
        skidSustain = 0;
        lastX = 0.0f;
        lastY = 0.0f;
        xVelocity = 0.0f;
        yVelocity = 0.0f;
        fingerDown = false;
        setBlendMode(blendMode);
        setAlpha(alpha);
        // Runs last, so the ribbons, charge effect and lightning controllers it creates are not
        // overwritten by the resets above. It depends on _hasSetup having just been set to false.
        setup();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setBus(Bus bus) {
        this.bus = bus;
    }

    public void setStingSurfaceView(StingSurfaceView stingSurfaceView) {
        this.stingSurfaceView = stingSurfaceView;
    }

    public void setStatsSimulator(StatsSimulator statsSimulator) {
        this.statsSimulator = statsSimulator;
    }

    public void setTechTree(StingrayTechTree techTree) {
        this.techTree = techTree;
    }

    public void setAudioHelper(RaceAudioHelper audioHelper) {
        this.audioHelper = audioHelper;
    }

    /**
     * Configure the default Scene parameters.
     */
    @Override
    protected void setup() {
        // Guards against a second pass attaching every effect actor again and reloading the glow
        // shader. The flag is set only at the end of this block.
        if (!_hasSetup) {
            super.setup();
            // The default camera sits 100 up and 150 back along negative z, looking at the origin.
            super.setCamera(0, 100, -150);
            super.setLookAt(0, 0, 0);
            super.setAmbientLightColor(0.2f, 0.2f, 0.2f);

            // RGBA: near-black blue (0, 0, 0.1) at full opacity.
            backgroundColor[0] = 0;
            backgroundColor[1] = 0;
            backgroundColor[2] = 0.1f;
            backgroundColor[3] = 1;

            autoUpdate = true;

            // Seeded with zero values. carPosition takes three components and carDistance takes
            // one.
            uniforms.put("carDistance", new UniformValue(0f));
            uniforms.put("carPosition", new UniformValue(0f, 0f, 0f));

            setBlurDistance(1000f);
            setInFocusDistance(500f);

            // Runs after super.setup(), so anything left in the actor list is dropped before the
            // effect actors below are attached.
            super.clearActors();

            // Resets class-wide state before this scene's particle and ribbon actors are created
            // and attached below.
            ParticleSystemActor.resetStaticData(true);
            RibbonTrailActor.resetStaticData(true);


            carGlowShader = ShaderManager.getInstance().loadShader("shaders/MeshFlatColor.vsh", "shaders/MeshFlatColor.fsh");

            playerSmokeEmitter = new SmokeParticleEmitter();

            // The ribbons come in pairs that share a constructor argument: A and B take 0, C and D
            // take 1, E and F take 2.
            playerWindRibbonA = new WindRibbonController(0);
            playerWindRibbonB = new WindRibbonController(0);
            playerWindRibbonC = new WindRibbonController(1);
            playerWindRibbonD = new WindRibbonController(1);
            playerWindRibbonE = new WindRibbonController(2);
            playerWindRibbonF = new WindRibbonController(2);

            // Enabled but not spawning, so the effect is attached and emits nothing until spawning
            // is switched on.
            playerChargeEffect = new ChargeGlowEffect();
            playerChargeEffect.setEnabled(true);
            playerChargeEffect.setSpawning(false);

            ParticleSystemActor smokeParticleSystem = new ParticleSystemActor(playerSmokeEmitter);
            smokeParticleSystem.attachToScene(this);

            ParticleSystemActor chargeParticleSystem = new ParticleSystemActor(playerChargeEffect);
            chargeParticleSystem.attachToScene(this);

            RibbonTrailActor RibbonTrailActorA = new RibbonTrailActor(playerWindRibbonA);
            RibbonTrailActorA.attachToScene(this);

            RibbonTrailActor RibbonTrailActorB = new RibbonTrailActor(playerWindRibbonB);
            RibbonTrailActorB.attachToScene(this);

            RibbonTrailActor RibbonTrailActorC = new RibbonTrailActor(playerWindRibbonC);
            RibbonTrailActorC.attachToScene(this);

            RibbonTrailActor RibbonTrailActorD = new RibbonTrailActor(playerWindRibbonD);
            RibbonTrailActorD.attachToScene(this);

            RibbonTrailActor RibbonTrailActorE = new RibbonTrailActor(playerWindRibbonE);
            RibbonTrailActorE.attachToScene(this);

            RibbonTrailActor RibbonTrailActorF = new RibbonTrailActor(playerWindRibbonF);
            RibbonTrailActorF.attachToScene(this);

            shatterGlassEmitter = new ShatterGlassEmitter();
            ParticleSystemActor shatterGlassActor = new ParticleSystemActor(shatterGlassEmitter);
            shatterGlassActor.attachToScene(this);

            // Lightning ribbons exist only at VERY_HIGH or a level declared after it. Below that,
            // lightningRibbonControllers stays null from the constructor, so code that reads it
            // must check for null.
            if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_HIGH) >= 0) {
                lightningRibbonControllers = new LightningRibbonController[8];
                for (int i = 0; i < 8; i++) {
                    lightningRibbonControllers[i] = new LightningRibbonController();

                    RibbonTrailActor lightningRibbon = new RibbonTrailActor(lightningRibbonControllers[i]);
                    lightningRibbon.attachToScene(this);
                }
            }

            // These switches are static and apply to every actor of each class. The else branch
            // must turn them back on, or a scene built at low quality would leave them off for
            // later scenes at higher quality. Enum compareTo follows declaration order, so this
            // covers LOW and every level declared before it.
            if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.LOW) <= 0) {
                ParticleSystemActor.setEnabled(false);
                RibbonTrailActor.setEnabled(false);
                TrailActor.setEnabled(false);
            } else {
                ParticleSystemActor.setEnabled(true);
                RibbonTrailActor.setEnabled(true);
                TrailActor.setEnabled(true);
            }

            _hasSetup = true;
        }
    }

    /**
     * The foreground texture is set to null.
     */
    public void setCityTextureFile(String texture) {
        setCityTextureFiles(texture, null);
    }

    public void setCityTextureFiles(String texturebg, String texturefg) {
        this.cityTexture = texturebg;
        this.cityTextureForeground = texturefg;
    }

    public void setNearFarClipPlane(float near, float far) {
        this.nearClipPlane = near;
        this.farClipPlane = far;
    }

    /**
     * Boxed arguments let a caller pass null to keep the current value of a setting. For example,
     * setBGSettings(2f, null, null) changes only the x tile.
     */
    public void setBGSettings(Float xTile, Float yTile, Float yOffset) {
        if (xTile != null) {
            this.backgroundXTile = xTile;
        }
        if (yTile != null) {
            this.backgroundYTile = yTile;
        }
        if (yOffset != null) {
            this.backgroundYOffset = yOffset;
        }
    }
}
