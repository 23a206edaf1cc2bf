/*
 * Simulates and draws a two-car race along a RaceLine. Each fixed step of update advances both
 * cars' speed and segment position using corner speed limits and braking distances, then poses the
 * car actors, camera, signs, special effects, car lighting and balance wheel from that shared
 * per-car state. Slot 1 is the player: its drift and straight actions are timed against entry and
 * exit zones around racePositions[1] and turned into Boost objects whose multipliers scale that
 * car's RaceStats. Slot 0 is driven by a recorded ActionRecord history or by AI actions through
 * the same activateBoost path, and is drawn from the ghost spline. The scene's own events are
 * posted on the Otto Bus from Runnables handed to the Handler. Before startSimulation, setRaceLine
 * must come before registerUser and generateDriftArrows, because those read the race line's paths,
 * lengths and actions.
 */
package ata.stingray.core.scenes;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;
import android.util.SparseArray;

import ata.stingray.core.StatsSimulator;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.actors.DriftArrowActor;
import ata.stingray.core.events.client.ActionsEvent;
import ata.stingray.core.events.client.PastExitActionZoneEvent;
import ata.stingray.core.events.client.PastStartActionZoneEvent;
import ata.stingray.core.events.client.PrepareActionZoneEvent;
import ata.stingray.core.events.client.RaceActionTutorialHint;
import ata.stingray.core.race.v2.ActionRecord;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.PlayerFinishedRaceEvent;
import ata.stingray.core.race.v2.RaceAudioHelper;
import ata.stingray.core.race.v2.RaceFinishedEvent;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.race.v2.boost.Boost;
import ata.stingray.core.resources.CarRequiredStats;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.RaceStats;
import ata.stingray.core.resources.techtree.BoostType;
import ata.stingray.racetrack.RaceTrack;
import ata.stingray.stargazer.StingSurfaceView;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.FullscreenShaderQuad;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.Quaternion;
import ata.stingray.stargazer.common.Transform;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.managers.ShaderManager;
import ata.stingray.stargazer.managers.TextureBinder;
import ata.stingray.stargazer.managers.TextureManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.BoneTrailActor;
import ata.stingray.stargazer.objects.ChargeGlowEffect;
import ata.stingray.stargazer.objects.ExhaustRibbonController;
import ata.stingray.stargazer.objects.LightningRibbonController;
import ata.stingray.stargazer.objects.ParticleSystemActor;
import ata.stingray.stargazer.objects.RibbonTrailActor;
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * Scene for a race between two cars. Every per-car array below has length 2 and is indexed by the
 * same car slot, so one slot means one car in all of them.
 * <p>
 * Race scene for two cars: index 1 is the player and follows its own spline, index 0 is the ghost
 * and follows ghostSpline. Every per-car array is indexed the same way.
 * <p>
 * Scene that renders a race: the cars, the camera that follows the player,
 * the balance wheel and the player's special effects.
 */
public class RaceScene extends Scene {

    /**
     * Log tag for the Log.wtf calls made when assets fail to load.
     */
    public static final String TAG = RaceScene.class.getCanonicalName();
    public static final float DISTANCE_TO_SHATTER = 10.0f;

    /**
     * Car slot indices for the per-car arrays; the methods below index those arrays with the
     * literals 0 and 1, which match these values.
     */
    public static final int OPPONENT = 0;
    public static final int PLAYER = 1;

    /**
     * Target of every race event the scene posts itself; each post is wrapped in a Runnable handed
     * to handler, so subscribers receive it on the handler's thread rather than on the thread
     * running update.
     */
    private Bus bus;
    /**
     * Must be set before the race runs, because tutorial hints, skid audio, the nos burst, zone
     * events and RPM updates are all posted through it.
     */
    private Handler handler;
    /**
     * Index into raceLine.actions of the action whose entry and exit zones are currently armed.
     * advanceSimulationForUser sets it when shouldPostAction fires, and the drift, straight and
     * arrow methods read it.
     */
    private int currentActionIndex;
    /**
     * Together with A to D below, six wind ribbons in left and right pairs, built in setup with
     * bands 0, 1 and 2. setPlayerCar attaches them to the body at x offsets of plus and minus 10,
     * heights 0, 7.5 and 15, and a z offset of -20.
     */
    private WindRibbonController playerWindRibbonE, playerWindRibbonF;

    private WindRibbonController playerWindRibbonA = null;
    private WindRibbonController playerWindRibbonB = null;
    private WindRibbonController playerWindRibbonC = null;
    private WindRibbonController playerWindRibbonD = null;
    /**
     * Attached to the wheel components chosen by drivetrain type. updateSpecialEffects switches it
     * on and off every step through setPlayerSmoke with inCornerMiddle[1].
     */
    private SmokeParticleEmitter playerSmokeEmitter = null;
    /**
     * Particle effect on the player's body. setup leaves it enabled but not spawning, and
     * activateBoost toggles charging and spawning for corner and straight entries.
     */
    private ChargeGlowEffect playerChargeEffect;
    /**
     * One controller per exhaust bone found on the player car. The list is empty when the model
     * has none, in which case setPlayerExhaustFlame also skips the nos sound.
     */
    private ArrayList<ExhaustRibbonController> playerExhaustControllers;
    /**
     * One trail per taillight bone found, created at fade 0 and driven by setPlayerBrakeLights.
     */
    private ArrayList<BoneTrailActor> playerBrakeLights;
    /**
     * Null until setPlayerSkidMarker accepts a marker, which it does only above VERY_LOW quality.
     */
    private SkidTrailActor playerSkidMarker;
    /**
     * RGB triples. updateSpecialEffects moves the glow toward the target over
     * playerCarTimeToTargetGlow milliseconds and writes it to uGlowColor. playerCarColor holds the
     * rgb given to setPlayerCar and feeds the straight-action glows and the charge particle color.
     */
    private float[] playerCarGlowColor, playerCarTargetGlowColor, playerCarColor;
    /**
     * Milliseconds left in the current glow blend; 0 means the glow snaps to the target on every
     * step.
     */
    private float playerCarTimeToTargetGlow;
    /**
     * One instanced arrow batch per action set, keyed by the start segment of the set's first
     * action; startEntry, updateArrows and resetArrows look batches up by that same key.
     */
    private SparseArray<DriftArrowActor> driftArrows = new SparseArray<DriftArrowActor>();
    private StingrayTechTree techTree;
    private StatsSimulator statsSimulator;
    // Arrow colors
    private int[] arrowQualityColors;
    /**
     * Blends between two entries of arrowQualityColors in getQualityColor; its boxed Integer
     * result is unboxed for the Color channel reads.
     */
    private ArgbEvaluator argbEvaluator;
    /**
     * Player actions in the order they happen, each stamped with racePositions[1]. The list goes
     * out with RaceFinishedEvent, and advanceSimulationForUser replays the same event names for
     * the ghost.
     */
    private LinkedList<ActionRecord> userActions;

    /**
     * Null below VERY_HIGH quality; otherwise holds NUM_LIGHTNING_BOLTS controllers, created in
     * setup and attached to the player car in setPlayerCar.
     */
    protected LightningRibbonController[] lightningRibbonControllers;
    /**
     * Milliseconds of lightning remaining, set by startLightning and counted down in
     * updateSpecialEffects.
     */
    private float lightningTimeLeft;
    private float[] lightningColor;

    /**
     * Target needle position on a 0 to 1 scale, where 0.5 is centered. updateActor eases
     * smoothedNeedlePosition toward it while drifting and toward 0.5 otherwise.
     */
    protected float needlePosition;
    protected float smoothedNeedlePosition;
    /**
     * Per-car drift yaw in degrees, subtracted from the car's heading and eased toward the
     * corner's target angle in updateActor.
     */
    protected float[] smoothedDriftAngle;
    /**
     * Eased offsets that updateRaceCamera adds to the base angle, distance and height of the chase
     * camera.
     */
    protected float cameraAngleOffset = 0f;
    protected float cameraDistanceOffset = 0f;
    protected float cameraHeightOffset = 0f;
    /**
     * A scoring finishStraight sets this to minus a third of the camera height, and
     * updateRaceCamera decays it back toward 0.
     */
    protected float cameraStraightBoostHeightOffset = 0f;

    private Texture[] avatarTextures = new Texture[]{null, null};

    /**
     * Current and wanted transparency per car. updateGhostCar eases the first toward the second,
     * but only for slots marked in carIsGhost.
     */
    protected float[] carTransparency;
    protected float[] carDesiredTransparency;
    /**
     * Ghost state and transparency of each car.
     */
    protected boolean[] carIsGhost;
    public static final String CAR_TRANSPARENCY_PARAMTER = "transparency";
    /**
     * The value startSimulation passes to fadeGhost for slot 0; the constructors use the same 0.7
     * as the starting desired transparency.
     */
    public static final float GHOST_TRANSPARENCY = 0.7f;
    // Render effects
    // Post processing
    private Scene.PostProcessEffect zoomBlurPostProcess = null;
    /**
     * Both handles stay null until the first updateProjectionMatrix call. updateRaceStats (while a
     * boost is active) and setZoomBlur use them without a null check, so they need that call to
     * have happened.
     */
    private Scene.PostProcessEffect speedLinesPostProcess = null;
    private Scene.PostProcessEffect avatarFacesPostProcess = null;
    private float speedLineOpacity = 1f;
    /**
     * Current and target zoom blur. updateScreenEffects closes 15% of the gap per frame and
     * disables the effect at or below 0.1.
     */
    private float zoomBlurIntensity = 0f;
    private float zoomBlurTargetIntensity = 0f;
    /**
     * Same frustum as the main projection, but with the far plane cut to glowFarClipPlaneRatio
     * times farClipPlane.
     */
    protected float[] glowProjectionMatrix = new float[16];
    /** Far clipping plane distance. */
    protected float farClipPlane = 2048.0f;
    /** Multiplied by farClipPlane, gives the clipping plane distance for glow scenes. */
    protected float glowFarClipPlaneRatio = 0.75f;
    /** Near clipping plane distance. */
    protected float nearClipPlane = 8.0f;
    /** Scale factor on projection matrix. */
    protected float fishEye = 0.5f;

    /**
     * Camera state owned by the camera methods, which hand these values to super.setCamera and
     * super.setLookAt every step.
     */
    private float[] currentCameraPosition = new float[]{0f, 0f, 0f};
    private float[] currentCameraTarget = new float[]{0f, 0f, 0f};
    /**
     * Angle in radians in the ground plane. The chase camera sits at the car plus distance times
     * (cos, sin) of this angle, so the starting value of -π/2 puts it on the negative z side of
     * the car.
     */
    private float currentCameraAngle = -1.5707964f;
    // Light sources
    private ArrayList<LightSource> lightSources;
    /**
     * Stored by setCameraTargetSettings.
     */
    private float cameraTargetRubberBanding = 0.2f;
    /**
     * Three floats reused by the countdown. In stages 0 and 1 they are a per-millisecond velocity
     * added to both camera position and target; in stage 2 they hold the race camera position the
     * camera heads for.
     */
    private float[] cameraDrift;
    /**
     * Fraction of the gap between current and desired camera angle closed per camera update; 0.15
     * turns a 20 degree gap into a 3 degree step.
     */
    private float cameraAngleRubberBanding = 0.15f;
    /** How much to translate background expressed as a fraction of screen height. */
    protected float backgroundYOffset = 0.08f;
    /** How much to tile in the y direction for the background texture. */
    protected float backgroundYTile = 4.0f;
    /**
     * Horizontal tiling for the sky. Like the y values above, it is read only when
     * updateProjectionMatrix rebuilds the sky shader.
     */
    protected float backgroundXTile = 6.0f;

    /**
     * When false, update returns at once, freezing simulation, camera and effects.
     */
    private boolean isUpdating;
    /**
     * Buffer returned by every getPositionAheadOfCar call; each call overwrites it, so callers
     * must read the result before calling again.
     */
    private float[] _getPositionAheadOfCarReturnValue;

    /**
     * Keeps setup's body from running more than once per instance.
     */
    private boolean _hasSetup;

    /**
     * True from startSimulation until the post-race time runs out; update uses it to choose
     * between the race simulation and the pre-race rumble.
     */
    private boolean simulationStarted;
    // time at which wind effects kick in
    public final float WIND_ACTIVATE_TIME = 300f;
    // time at which trail effects kick in
    public final float TRAIL_ACTIVATE_TIME = 300f;
    // time at which exhaust effects kick in
    public final float EXHAUST_ACTIVATE_TIME = 150f;

    /**
     * Bones rotated in updateActor: the front pair gets tire spin combined with steering, the back
     * pair gets spin alone.
     */
    static final String CAR_LEFT_WHEEL_NAME = "wheel_front_left";
    static final String CAR_RIGHT_WHEEL_NAME = "wheel_front_right";
    static final String CAR_REAR_LEFT_WHEEL_NAME = "wheel_back_left";
    static final String CAR_REAR_RIGHT_WHEEL_NAME = "wheel_back_right";
    /**
     * Indexed by the drivetrainType passed to setPlayerCar: 0 smokes wheel_fl and wheel_fr, 1
     * smokes wheel_bl and wheel_br, and 2 smokes all four. Any other value attaches no smoke
     * components.
     */
    public final String[][] CAR_WHEEL_SMOKE_COMPONENTS = new String[][]{
            new String[]{"wheel_fl", "wheel_fr"},
            new String[]{"wheel_bl", "wheel_br"},
            new String[]{"wheel_fl", "wheel_bl", "wheel_fr", "wheel_br"}
    };

    /**
     * Each name that exists as a bone on the player car gets its own exhaust ribbon; names missing
     * from the model are skipped.
     */
    public final String[] EXHAUST_BONE_NAMES = new String[]{
            "exhaust_01",
            "exhaust_02",
            "exhaust_03",
            "exhaust_04",
            "exhaust01",
            "exhaust02"
    };
    /**
     * Looked up the same way as the exhaust bones: each taillight bone found gets a hexagon
     * BoneTrailActor.
     */
    public final String[] BRAKE_LIGHT_BONE_NAMES = new String[]{
            "taillight_01",
            "taillight_02",
            "taillight_03",
            "taillight_04"
    };

    /**
     * Components that receive the glow shader in setPlayerCar and the brake glow color in
     * setPlayerBrakeGlow; components that are absent are skipped.
     */
    public static final String[] CAR_BRAKELIGHT_COMPONENTS = {"lights"};
    /**
     * Every one of these must exist on the player car when setPlayerSkidMarker runs, because each
     * is attached without a null check.
     */
    public static final String[] CAR_SKID_MARK_COMPONENTS = {"wheel_fl", "wheel_bl", "wheel_fr", "wheel_br"};
    /**
     * Components of the car that are hidden when the car is turned into a ghost.
     */
    public static final String[] GHOST_CAR_HIDDEN_COMPONENTS = {"bodyShell", "bodyLeftShell", "bodyRightShell", "bodyTopShell", "shadow"};

    /**
     * Components that receive the nearest light source's direction and color in updateLighting.
     */
    private static final String[] CAR_LIGHTED_COMPONENTS = {"body", "body_left", "body_right", "body_top", "windshield"};

    /**
     * Asset names that generateDriftArrows loads for the wheel and its needle.
     */
    private static final String BALANCE_WHEEL_ACTOR = "balance_bar.actor";
    private static final String BALANCE_WHEEL_NEEDLE_ACTOR = "balance_bar_needle.actor";

    /**
     * Component, uniform and bone names of the balance bar model; the methods below use literal
     * strings with these same values.
     */
    private static final String BALANCE_WHEEL_PRIMARY_COMPONENT = "balance_bar";
    private static final String BALANCE_WHEEL_GREEN_ZONE_UNIFORM_NAME = "greenWidth";
    private static final String BALANCE_WHEEL_YELLOW_ZONE_UNIFORM_NAME = "yellowWidth";
    private static final String BALANCE_WHEEL_PRIMARY_BONE = "root";
    /**
     * World heights of the wheel and needle above the player's car; the needle sits 0.1 higher.
     */
    private static final float BALANCE_WHEEL_HEIGHT = 10f;
    private static final float BALANCE_WHEEL_NEEDLE_HEIGHT = 10.1f;
    /**
     * Wheel scale when disabled and when fully shown. setEnableBalanceWheel picks one as the
     * target, and updateBalanceWheel scales the tilt by size over MAX_SIZE.
     */
    private static final float BALANCE_WHEEL_MIN_SIZE = 0.01f;
    private static final float BALANCE_WHEEL_MAX_SIZE = 4.0f;

    /**
     * Screen center for zoom blur and speed lines; updateProjectionMatrix passes the same 0.5, 0.7
     * pair as literals.
     */
    private static final float ZOOM_CENTER_X = 0.5f;
    private static final float ZOOM_CENTER_Y = 0.7f;
    // Speed multiplier for the simulation.
    private float simulationSpeedFactor = 1f;

    /**
     * Matches the 500 milliseconds used by the three-argument setPlayerTargetGlow.
     */
    private static final float PLAYER_CAR_GLOW_DEFAULT_TIME_TO_CHANGE = 500.0f;

    /**
     * Durations of the flash and settle phases of a FlashEffect; updateSpecialEffects uses the
     * literals 70 and 370, the second being their sum.
     */
    private static final float DRIFT_PAD_FLASH_TIME = 70.0f;
    private static final float DRIFT_PAD_SETTLE_TIME = 300.0f;
    // How long the finish animation should last
    private float postRaceTime = 1750f;
    /**
     * Base chase-camera distance and height behind the player's car, before the eased offsets are
     * added.
     */
    private float cameraDistanceFromCar = 90f;
    private float cameraHeightFromCar = 40f;
    /**
     * Set by setSpeedLines and read by updateScreenEffects to enable the speed-line pass.
     */
    private boolean speedLinesEnabled = false;

    /**
     * Component name that updateBuildingRenderOrder hides and shows.
     */
    static final String BUILDING_COMPONENT = "building";
    static final String PROP_COMPONENT = "prop";
    static final String ROOT_BONE_NAME = "root";
    /**
     * Number of lightning ribbons created at VERY_HIGH quality and above.
     */
    private static final int NUM_LIGHTNING_BOLTS = 8;

    /**
     * Same 2000 that updateBuildingRenderOrder uses as the depth window in front of the camera.
     */
    static final float BUILDING_VISIBILITY_RANGE = 2000.0f;
    static final float PROP_RENDER_DISTANCE = BUILDING_VISIBILITY_RANGE * 0.75f;
    private static final float PROP_FADE_START_DISTANCE = 128f;
    private static final float PROP_FADE_END_DISTANCE = 768f;

    static final String CAR_CHASIS_NAME = "chasis";

    /**
     * Tilt in radians reached at full wheel size. updateBalanceWheel scales it by balanceWheelSize
     * / BALANCE_WHEEL_MAX_SIZE, so a half-sized wheel tilts half as far.
     */
    private static final float BALANCE_WHEEL_TILT_ANGLE = 1.0995574f;
    /** Gravitational acceleration. **/
    private static final float g = 9.8f;

    // Uniform names that the car uses
    static final String CAR_POSITION_UNIFORM_NAME = "carPosition";
    /**
     * Scene uniform holding the distance from the player's car to the camera; setup registers it
     * and getUniforms refreshes it.
     */
    static final String CAR_DISTANCE_UNIFORM_NAME = "carDistance";

    /**
     * Camera position and target from the previous camera update; updateCamera takes the
     * difference to get cameraVelocity and cameraTargetVelocity.
     */
    float[] lastCameraTarget;
    float[] lastCameraPosition;

    DriftArrowActor lastActor;
    /**
     * Current gear from 1 to 5, used as an index into gearTopSpeed in updateRPM.
     */
    private int gear;

    /**
     * Race clock, advanced by dt times simulationSpeedFactor each step. Timed boosts use it as
     * their start time and clock, and getTime reports it.
     */
    private double accumulatedRaceTime;
    /**
     * Optional pad placements from the track; when present, generateDriftArrows uses them in
     * order, one for each pad it creates.
     */
    private ArrayList<RaceTrack.RacePad> racepadLocations;
    // Background sky image and tiling
    FullscreenShaderQuad skyShader;
    /**
     * Loaded in updateProjectionMatrix; the foreground texture is loaded only when
     * cityTextureForeground is set.
     */
    private Texture skyTexture;
    private Texture skyForegroundTexture;
    // -----------------------------------------------------
    // Simulation state vars and the simulation update
    private float accumulatedDT = 0.0f;

    /**
     * Segment lead times: 7 for arming an action and 35 for the prepare event. shouldPostAction
     * and shouldPostPrepare use the same numbers as literals.
     */
    public final int START_SEGMENTS = 7;
    public final int PREPARE_SEGMENTS = 35;
    /**
     * Sky texture paths. They must be set before the first updateProjectionMatrix call, since the
     * sky is built there.
     */
    private String cityTexture = "city_textures/city_matte.png";
    private String cityTextureForeground = null;
    // These fields should be set in order to update the scene...
    private Random random = new Random();
    /**
     * Indexed by car number, like carIsGhost, carTransparency and carDesiredTransparency.
     */
    // the cars on the race track.
    // Per-car variables:

    private Actor[] actors = new Actor[2];
    /**
     * Per-car trail actor from registerUser; boosts fade the player's trail in and out.
     */
    private TrailActor[] trailActors = new TrailActor[2];
    private boolean[] showingTrail = new boolean[2];
    /**
     * Ghost actions, taken from the head of the list as racePositions[0] reaches each record's
     * position. registerUser replaces this list on every call, so the history from the last
     * registered user is the one replayed.
     */
    private LinkedList<ActionRecord> actionHistory = new LinkedList<ActionRecord>();
    /**
     * Three-float buffers, allocated in setRaceLine and again in registerUser.
     */
    private float[][] carPosition = new float[2][];
    // current segment of each car.
    // where each car is located. Each car is sitting in a segment with
    // a position 'in segment' and a length of that segment.
    // use 'lengths' to determine how far along the race track they are.
    private int[] segments = new int[2];
    //  Current position in segment.
    private float[] inSegPosition = new float[2];
    /**
     * Speed before this step's update; updateActor uses it for chassis pitch.
     */
    private float[] lastSpeeds = new float[2];
    /**
     * The corner each car is approaching or driving. cornerId holds its index in raceLine.corners
     * and starts at -1, so the first updateNextCorner lands on corner 0.
     */
    private RaceLine.Corner[] nextCorner = new RaceLine.Corner[2];
    private int[] cornerId = new int[2];
    // race positions of both cars
    private float[] racePositions = new float[2];
    // keep track of who has finished the race.
    private boolean[] finished = new boolean[2];
    // or who has won it
    private boolean[] winner = new boolean[2];
    // Finish time for each car.
    private float[] finishTime = new float[2];
    /**
     * Both slots share the race line's path; registerUser reads its first point as the start
     * position.
     */
    private RaceLine.Path[] paths = new RaceLine.Path[2];
    // Splines and lengths for car positions.
    private RaceLine.Spline[] splines = new RaceLine.Spline[2];
    /**
     * Per-segment lengths and total length. Both slots share the race line's arrays, and
     * getProgress divides by the total.
     */
    private float[][] lengths = new float[2][];
    private float[] totalLengths = new float[2];
    // Currently drifting
    private float[] drift = new float[2];
    // Recent track drift samples per car
    private float[][] avgDrift = new float[2][30];
    /**
     * Average of the 30-sample avgDrift buffer, used for tire steering, chassis roll and the
     * camera's drift offsets.
     */
    private float[] lastAvgDrift = new float[2];
    /**
     * Per car: inside an armed drift action, inside an armed straight action, and inside any
     * corner's drift window. The first two are set by the action methods or by ghost replay, the
     * third by updateActor.
     */
    private boolean[] inDriftSection = new boolean[]{false, false};
    private boolean[] inStraightSection = new boolean[]{false, false};
    private boolean[] inCornerMiddle = new boolean[]{false, false};
    /**
     * Per-car driver stats from registerUser; slot 1's throttle sizes the entry and exit zones.
     */
    private Driver.Stats[] driverStats = new Driver.Stats[2];
    // Base race stats
    private RaceStats[] baseRaceStats = new RaceStats[2];
    /**
     * Stats passed to registerUser; requiredStats[1].throttle is the throttle that gives the
     * widest zone.
     */
    private CarStats[] carStats = new CarStats[2];
    private CarRequiredStats[] requiredStats = new CarRequiredStats[2];
    private String engineEvent;

    /**
     * Built lazily by updateRPM as six evenly spaced speeds from 0 to the player's max speed; with
     * a max of 200 it holds 0, 40, 80, 120, 160 and 200.
     */
    private float[] gearTopSpeed;
    // Speed of car.
    // Simulation state
    private float[] speeds = new float[2];
    /**
     * Engine state for slot 1: raw rpm from speed and gear, plus a drift multiplier on top of it.
     */
    private float rpm;
    private float rpmMultiplier;
    /** our rpm that increases to where we need to be. **/
    private float rpmFinal;
    /**
     * RPM at the top of each gear, set by setEngineSoundEvent.
     */
    private float rpmRedLine;

    /**
     * Per-car chassis orientation, its rest orientation and an angular velocity quaternion, all
     * starting at identity; updateActor integrates them into the chasis bone each step.
     */
    private double[][] bodyRockQuaternion = new double[][]{{0.0, 0.0, 0.0, 1.0}, {0.0, 0.0, 0.0, 1.0}};
    private double[][] bodyRestQuaternion = new double[][]{{0.0, 0.0, 0.0, 1.0}, {0.0, 0.0, 0.0, 1.0}};
    private double[][] bodyAngularVelocity = new double[][]{{0.0, 0.0, 0.0, 1.0}, {0.0, 0.0, 0.0, 1.0}};
    private double[] quaternionIdentity = new double[]{0.0, 0.0, 0.0, 1.0};
    private double[] bodyRestVector = new double[]{1.0, 1.0, 1.0, 0.0};
    // lower = slower, higher = faster
    private double bodyAngularDampening = 0.175;
    /**
     * Fraction of the way the chassis springs back toward rest each step, while
     * bodyAngularDampening is how far the angular velocity slerps toward identity.
     */
    private double bodyAngularSpinginess = 0.05;

    /**
     * Set whenever render priorities change; update sorts the components once and clears it.
     */
    boolean componentsSortOrderDirtyFlag;

    /**
     * Used inside Runnables posted to handler, and directly in advanceSimulationForUser for the
     * player's action position.
     */
    private RaceAudioHelper audioHelper;

    // Camera
    private float cameraLookAheadDistance = 50f;

    /**
     * Built once in the constructors and posted by setPlayerSmoke when the skid state flips.
     */
    private Runnable enableSkidAudio;
    private Runnable disableSkidAudio;
    private int skidSustain;

    /**
     * Kept in start order, so finished effects are always at the head and updateSpecialEffects
     * trims them from index 0.
     */
    private ArrayList<FlashEffect> flashEffects = new ArrayList<FlashEffect>();

    // Current phase of the drift sign bobbing
    private float driftBobPhase = 0f;

    // Actors
    public final String STRAIGHT_SIGN_ACTOR = "drift_straightsign.actor";
    /**
     * Asset names; generateDriftArrows loads the same names as literals.
     */
    public final String DRIFT_SIGN_ACTOR = "drift_driftsign.actor";
    public final String DRIFT_EXIT_SIGN_ACTOR = "drift_exitsign.actor";
    public final String DRIFT_PAD_ACTOR = "drift_driftpad.actor";
    // Prop to place for drift chevrons
    public final String DRIFT_CHEVRON_ACTOR = "props_arrow.actor";
    // Vertical offset for signs
    public final float DRIFT_SIGN_HEIGHT = 13f;
    /**
     * Bob height and phase speed for the next drift sign; updateDriftSigns uses 5 and 0.005 as
     * literals.
     */
    public final float DRIFT_BOB_AMPLITUDE = 5f;
    public final float DRIFT_BOB_SPEED = 0.005f;

    /**
     * Signs in creation order. Each shares its index with the trigger marker created with it and
     * with the pad created just before it, so updateDriftSigns and updateSpecialEffects address
     * them by nextShatterPoint.
     */
    ArrayList<Actor> driftEntryExitSigns = new ArrayList<Actor>();
    /**
     * Entry and exit pads in creation order, one per sign.
     */
    ArrayList<Actor> driftPads = new ArrayList<Actor>();
    // Hidden/shown history for drift icons
    // Per-segment flag for whether the drift arrows are hidden.
    SimpleArrayMap<Integer, Boolean> driftIconIsHidden = new SimpleArrayMap<Integer, Boolean>();

    /**
     * Trigger markers in track order. Only the one at nextShatterPoint is tested, so they fire
     * strictly one after another.
     */
    protected ArrayList<EffectTriggerMarker> shatterPoints;
    protected ShatterGlassEmitter shatterGlassEmitter;
    protected int nextShatterPoint;
    /**
     * animationFrame adds up dt from 0 since creation. The effect is dropped once it reaches
     * 370.
     */
    // Color change of an actor: a quick flash to one color that then settles to another
    private class FlashEffect {
        /**
         * The flash values are the peak color that the actor's uColor ramps up to from black; the
         * settle values are the color it ends on.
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
    /**
     * Point light in the ground plane; x and y are compared with the car's world x and z in
     * getNearestLightSource.
     */
    protected class LightSource {
        /**
         * Reads three entries of color, so callers must pass at least three.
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
    /**
     * Represents an event (shatter event, drift event, etc.) contained in the track
     * that is triggered when a particular player passes a particular point
     */
    /*****************************************
     * Helper Classes
     ******************************************/

    protected class EffectTriggerMarker {
        /**
         * The trigger point and the effect point are separate: the car must come within
         * triggerRadius (10 here) of x, y, z, and the glass bursts at effectX, effectY, effectZ.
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
         * Actors hidden and shown when the marker fires; hiding is done first, showing second.
         */
        public ArrayList<Actor> actorsToShow = new ArrayList<Actor>();
        public ArrayList<Actor> actorsToHide = new ArrayList<Actor>();
        float x,y,z;
        float effectX, effectY, effectZ;
        float triggerRadius;
    }

    /**
     * Batched actor that appears near its start point and disappears near an optional end point; a
     * null endX or endY means it is never hidden again. opacity starts at 1 or 0 to match the
     * starting visibility.
     */
    protected class BatchActorLocation {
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

    /**
     * Placement for buildings and props; x is world x and y is world z.
     */
    protected class ActorLocation {
        public ActorLocation(Actor actor, float x, float y) {
            this.actor = actor;
            this.x = x;
            this.y = y;
        }
        Actor actor;
        float x,y;
    }

    /**
     * -1 until setCountdownStage is called; stages 0 to 2 pick the countdown camera shot.
     */
    private int countdownStage;
    /**
     * Eased from 0 toward 1 during stage 2 to pull the camera out to its race distance.
     */
    private float countdownCameraTimer;
    /**
     * Set when the prepare event for an upcoming action is posted and cleared when that action is
     * armed, so one prepare goes out per action.
     */
    private boolean sentPrepare;

    /**
     * Flashed by updateSpecialEffects when a marker past the last pad fires;
     * specifyFinishLineActor must be called before that happens.
     */
    private Actor finishLineActor = null;
    private Actor guideline;
    // Action zones
    private float entryZoneEarlyPosition;
    /**
     * Distances from the start of the line. Each zone spans from the optimal point minus
     * calculateEntryExitZoneSize() to the optimal point plus it.
     */
    private float entryZoneOptimalPosition;
    private float entryZoneLatePosition;
    private float exitZoneEarlyPosition;
    private float exitZoneOptimalPosition;
    private float exitZoneLatePosition;
    // How long the current finish animation has been playing
    private float[] finishAnimationTime = new float[]{0f, 0f};
    /**
     * Per car: the requested sideways miss distance from setDriftMissDistance, and the eased value
     * that updateActor uses to push the car off its line.
     */
    private float[] driftMissTargetDistance = new float[2];
    private float[] driftMissDistance = new float[2];
    /**
     * Per-car active boosts, each a synchronized LinkedList created in registerUser.
     */
    @SuppressWarnings("unchecked")
    private List<Boost>[] userBoosts = new List[2];

    // Magic numbers
    private final int SYSTEM_TIME_TO_RACE_TIME = 1;

    /**
     * Segments of the armed action's start and finish. The entry segment stays 0 until the first
     * action is armed, which is what TutorialHelper waits for.
     */
    private int entryZoneOptimalSegment;
    private int exitZoneOptimalSegment;
    // tire spin variables
    private float tireSpinAngle;

    /**
     * Extra RPM multiplier, ramped up in corner middles and back down outside them.
     */
    private float driftRPMMultiplier;

    /**
     * Timing results of the last exit and entry, 0 for a miss. The states are 1 while a zone is
     * armed and not yet acted on, and 0 afterwards.
     */
    private float exitTimingQuality;
    private int exitState;
    private float entryTimingQuality;
    private int entryState;
    /**
     * Per-car corner speed limit from getAllowedSpeed, or 10000 past the last corner.
     */
    private float[] nextAllowedSpeed = new float[2];

    /**
     * Same margin as the 2.0 added to the late edges before a missed zone is auto-triggered.
     */
    public final float MISSED_BOOST_BUFFER = 2.0f;

    //AI Information
    private boolean aiAction;
    /**
     * Quality passed by useAiAction; every AI boost uses it once aiAction is set.
     */
    private float aiActionQuality;
    // Actor batches

    Actor raceTrack;
    /**
     * The car given to setPlayerCar. It must be set before updates run, since effects, lighting
     * and camera read it without a check.
     */
    Actor playerCar;
    ArrayList<Actor> cars;

    /**
     * Lists filled by addBuilding, addProp and addBatchedActor.
     */
    ArrayList<ActorLocation> buildings;
    ArrayList<ActorLocation> props;
    ArrayList<BatchActorLocation> batchActorLocations;
    /**
     * Start index of the visibility scan in updatePropVisibility; entries before the most recently
     * hidden one are not checked again.
     */
    private int _lastHiddenPropIndex;
    // scratch space vars
    private float[] _vecToLight;
    /**
     * The spline that slot 0 follows in updateActor, while its speed and segment advance on the
     * shared lengths.
     */
    private RaceLine.Spline ghostSpline;
    /**
     * Order in which updateGhostCar visits cars: the player slot first, then slot 0.
     */
    private int[] _updateGhostCarUserSet;
    /**
     * Scratch quaternions (x, y, z, w) reused each step by updateActor, so no arrays are allocated
     * per frame.
     */
    private double[] _drift;
    private double[] _spinTires;
    private double[] _spinAndDrift;
    private double[] _bodyRockQuat;
    private double[] _slerpDiff;
    /**
     * Scratch quaternions for composing the balance wheel's orientation in updateBalanceWheel.
     */
    private double[] _balanceWheelQuaternionSpin;
    private double[] _balanceWheelQuaternionTilt;
    private double[] _balanceWheelQuaternionToCamera;
    private double[] _balanceWheelOrientationQuat;
    private double[] _balanceWheelFinalQuat;
    // Balance wheel
    // Balance meter
    private Actor balanceWheel = null;
    /**
     * Loaded by generateDriftArrows; updateBalanceWheel does nothing while either is null.
     */
    private Actor balanceWheelNeedle = null;
    // internal balance wheel state
    private float balanceWheelNeedlePosition = 0.5f;
    /**
     * Positions on a 0 to 1 scale where 0.5 is centered, plus smoothed copies that close half the
     * gap each step.
     */
    private float balanceWheelCenterPosition = 0.5f;
    private float balanceWheelNeedlePositionSmooth = 0.5f;
    private float balanceWheelCenterPositionSmooth = 0.5f;
    /**
     * Widths of the safe and warning bands, sent as greenWidth and yellowWidth.
     */
    private float balanceWheelSafeSize = 0.0f;
    private float balanceWheelWarnSize = 0.0f;
    /**
     * RGBA values sent to the wheel shader; setBalanceWheelColors overwrites the first three
     * entries of each.
     */
    private float[] balanceWheelSafeColor = new float[]{0f, 1.0f, 0.588f, 1f};
    private float[] balanceWheelWarningColor = new float[]{1f, 1f, 0f, 1f};
    private float[] balanceWheelBadColor = new float[]{0.5f, 0.5f, 0.5f, 1f};

    /**
     * Current wheel scale, eased 30% per step toward balanceWheelTargetSize.
     */
    private float balanceWheelSize = BALANCE_WHEEL_MIN_SIZE;
    // Balance wheel vars
    private float balanceWheelTargetSize = BALANCE_WHEEL_MIN_SIZE;
    /**
     * When false and the car is not in a corner, updateActor recenters the needle and the wheel.
     */
    private boolean balanceWheelEnabled = false;
    /**
     * Chooses the needle's scaleOffset uniform in updateBalanceWheel.
     */
    private BalanceBarController.NeedleZone balanceWheelNeedleZone = BalanceBarController.NeedleZone.GOOD;
    // for uniform updates
    private boolean balanceWheelDirtyFlag = false;
    /**
     * Absolute needle rotation in degrees, set by updateActor; updateRPM adds 200 RPM per degree
     * of it in corner middles.
     */
    private float driftAngleForAudio;
    // Action handling
    private RaceLine raceLine;
    // skid audio state, toggled through the handler
    private boolean isSkidAudioEnabled;

    /**
     * Flat-color shader used as the glow pass for the player's body and brake-light components.
     */
    private Shader carGlowShader = null;
    public long tempTime;
    private StingSurfaceView stingSurfaceView;

    /**
     * Per-step change of camera position and target; it carries the camera on after the player
     * finishes.
     */
    float[] cameraVelocity;

    float[] cameraTargetVelocity;
    // touch movement since the last move event
    private float xVelocity;
    /**
     * Touch deltas and the last touch point, kept by the touch handlers.
     */
    private float yVelocity;
    // User control vars
    // last recorded touch position
    private float lastX;
    private float lastY;
    private boolean fingerDown;
    /**
     * Inverse of projection times view, sent to the sky shader as inverseViewProjection on every
     * update.
     */
    private float[] inverseProjectionMatrix;
    private float[] viewProjectionMatrix;
    // Stuff for following the player's car...
    // -----------------------------------------------------
    // Scene mechanics
    private float[] userCarPosition = new float[]{0f, 0f, 0f};
    /**
     * Player car rotation in degrees, read from its transform; index 1 is the heading the camera
     * uses.
     */
    private float[] userCarRotation = new float[]{0f, 0f, 0f};
    /**
     * Unit view direction in the ground plane; scratch space for updateBuildingRenderOrder.
     */
    private float[] viewAxis;

    /**
     * Bounds of calculateEntryExitZoneSize: the zone runs from 0.5 to 1 times 15 units.
     */
    public static final float MIN_ENTRY_EXIT_PERCENTAGE = 0.5f;
    public static final float MAX_ENTRY_EXIT_SIZE=15f;

    /**
     * Null unless enableTutorial(true) has been called; advanceSimulationForUser calls it only
     * when set.
     */
    private TutorialHelper tutorialHelper;

    /**
     * activateBoost maps these, in declaration order, to tech-tree boost types 1 through 7.
     */
    public enum BoostEvent {
        CORNER_ENTRY,
        CORNER_EXIT,
        DRIFT,
        STRAIGHT_ENTRY,
        STRAIGHT_EXIT,
        STRAIGHT_BOOST,
        NO_ACTION
    }

    /**
     * Result of timing an entry or exit in startEntry or startExit; UNKNOWN marks boosts from
     * ghost replay and AI.
     */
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

    /**
     * Sends each of four tutorial hints once per armed action: zone start and perfect point for
     * the entry, then the same two for the exit, as racePositions[1] passes each point plus its
     * offset. reset re-arms all four when the next action is armed. onAdvanceSimulationForUser
     * runs only after the player crosses a segment boundary, so a hint fires at the first boundary
     * past its point rather than at the exact point.
     */
    private class TutorialHelper {
        /**
         * Offsets added to the zone points: 0 fires the start hint at the zone's early edge, and
         * -1 fires the perfect hint one unit before the optimal point.
         */
        private final float START_HINT_OFFSET_DISTANCE = 0f;
        private final float PERFECT_HINT_OFFSET_DISTANCE = -1;

        private boolean sentStartEntryHint = false;
        private boolean sentPerfectEntryHint = false;
        private boolean sentStartExitHint = false;
        private boolean sentPerfectExitHint = false;

        private TutorialHelper() {
        }

        /**
         * Called when a new action is armed, so that action's hints can fire again.
         */
        private void reset() {
            sentStartEntryHint = false;
            sentPerfectEntryHint = false;
            sentStartExitHint = false;
            sentPerfectExitHint = false;
        }

        private void onAdvanceSimulationForUser() {
            // entryZoneOptimalSegment stays 0 until the first action is armed, so no hints go out
            // before then. Example: an optimal point at 500 with a zone size of 12 sends the entry
            // start hint at 488 and the perfect hint at 499.
            if (entryZoneOptimalSegment != 0) {
                float curPos = racePositions[1];

                if (!sentStartEntryHint && curPos >= entryZoneEarlyPosition + START_HINT_OFFSET_DISTANCE) {
                    sentStartEntryHint = true;
                    // Each hint goes through handler, so the bus event reaches subscribers on the
                    // handler's thread.
                    handler.post(new Runnable() {
                        public void run() {
                            bus.post(new RaceActionTutorialHint.Entry(RaceActionTutorialHint.HintType.ZONE_START));
                        }
                    });
                }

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

    /**
     * Gives every field its starting value, then runs setup, which attaches the effect actors; the
     * track, cars and race line arrive later through the setters.
     */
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
        // Starts at GHOST_TRANSPARENCY; updateGhostCar eases toward it only after turnToGhost
        // marks a car.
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
        arrowQualityColors = new int[]{0xf80051, 0xeae54d, 0x0eea11};
        argbEvaluator = new ArgbEvaluator();

        userActions = new LinkedList<ActionRecord>();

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

        cars = new ArrayList<Actor>();
        playerCar = null;

        viewAxis = new float[3];

        _lastHiddenPropIndex = 0;

        simulationStarted = false;

        _drift = new double[]{0.0f, 0.0f, 0.0f, 0.0f};
        _spinTires = new double[]{0.0f, 0.0f, 0.0f, 0.0f};
        _spinAndDrift = new double[4];
        _bodyRockQuat = new double[4];
        _slerpDiff = new double[4];

        driftAngleForAudio = 0f;
        _vecToLight = new float[]{0, 0};

        // Player first, then the opponent slot.
        _updateGhostCarUserSet = new int[]{1, 0};

        // Balance meter
        _balanceWheelQuaternionSpin = new double[]{0.0f, 0.0f, 0.0f, 1.0f};
        _balanceWheelQuaternionTilt = new double[]{0.0f, 0.0f, 0.0f, 1.0f};
        _balanceWheelQuaternionToCamera = new double[]{0.0f, 0.0f, 0.0f, 1.0f};
        _balanceWheelOrientationQuat = new double[]{0.0f, 0.0f, 0.0f, 1.0f};
        _balanceWheelFinalQuat = new double[]{0.0f, 0.0f, 0.0f, 1.0f};

        componentsSortOrderDirtyFlag = true;

        isSkidAudioEnabled = false;
        // Kept as fields so setPlayerSmoke can post the same Runnable each time the skid state
        // changes.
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

        // Runs last, so every field it touches is already initialized.
        setup();
    }

    /**
     * Construct a new RaceScene with the given blend mode and alpha.
     *
     * @param blendMode
     * @param alpha
     */
    public RaceScene(BlendMode blendMode, float alpha) {
        // Same starting state as the no-argument constructor, with the blend mode and alpha
        // applied before setup.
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
        setup();
    }

    /**
     * The collaborators set here are used during registration and the race without null checks, so
     * they must be set before registerUser and startSimulation.
     */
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
        // Guarded so that the constructor's call and any later call build the effect actors only
        // once.
        if (!_hasSetup) {
            super.setup();
            // setCamera and setLookAt are no-ops in this class, so the starting camera is placed
            // through the super versions.
            super.setCamera(0, 100, -150);
            super.setLookAt(0, 0, 0);
            super.setAmbientLightColor(0.2f, 0.2f, 0.2f);

            backgroundColor[0] = 0;
            backgroundColor[1] = 0;
            backgroundColor[2] = 0.1f;
            backgroundColor[3] = 1;

            autoUpdate = true;

            // Registered here so getUniforms can update these entries in place with set.
            uniforms.put("carDistance", new UniformValue(0f));
            uniforms.put("carPosition", new UniformValue(0f, 0f, 0f));

            setBlurDistance(1000f);
            setInFocusDistance(500f);

            // Starts from an empty actor list and resets the shared particle and ribbon data
            // before this scene adds its own.
            super.clearActors();

            ParticleSystemActor.resetStaticData(true);
            RibbonTrailActor.resetStaticData(true);

            // Glow shader that setPlayerCar gives to the player's body and brake-light components.
            carGlowShader = ShaderManager.getInstance().loadShader("shaders/MeshFlatColor.vsh", "shaders/MeshFlatColor.fsh");

            playerSmokeEmitter = new SmokeParticleEmitter();

            // Bands 0, 1 and 2 each form a left and right pair; setPlayerCar places each pair at
            // its own height.
            playerWindRibbonA = new WindRibbonController(0);
            playerWindRibbonB = new WindRibbonController(0);
            playerWindRibbonC = new WindRibbonController(1);
            playerWindRibbonD = new WindRibbonController(1);
            playerWindRibbonE = new WindRibbonController(2);
            playerWindRibbonF = new WindRibbonController(2);

            // Enabled but not spawning, so boosts only have to toggle spawning.
            playerChargeEffect = new ChargeGlowEffect();
            playerChargeEffect.setEnabled(true);
            playerChargeEffect.setSpawning(false);

            // Each effect controller is wrapped in an actor attached to this scene, so it renders
            // with the scene.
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

            // Glass burst source used both by the trigger markers and by shatterGlass.
            shatterGlassEmitter = new ShatterGlassEmitter();
            ParticleSystemActor shatterGlassActor = new ParticleSystemActor(shatterGlassEmitter);
            shatterGlassActor.attachToScene(this);

            // Lightning exists only at VERY_HIGH quality or above; below that,
            // lightningRibbonControllers stays null and the lightning code skips it.
            if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_HIGH) >= 0) {
                lightningRibbonControllers = new LightningRibbonController[NUM_LIGHTNING_BOLTS];
                for (int i = 0; i < NUM_LIGHTNING_BOLTS; i++) {
                    lightningRibbonControllers[i] = new LightningRibbonController();

                    RibbonTrailActor lightningRibbon = new RibbonTrailActor(lightningRibbonControllers[i]);
                    lightningRibbon.attachToScene(this);
                }
            }

            // At LOW or below, particles, ribbons and trails are switched off globally through
            // their static switches.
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
     * Sets only the background texture and clears any foreground one.
     */
    public void setCityTextureFile(String texture) {
        setCityTextureFiles(texture, null);
    }

    public void setCityTextureFiles(String texturebg, String texturefg) {
        this.cityTexture = texturebg;
        this.cityTextureForeground = texturefg;
    }

    /**
     * Takes effect only when the projection is rebuilt, which happens on the next change of
     * surface size.
     */
    public void setNearFarClipPlane(float near, float far) {
        this.nearClipPlane = near;
        this.farClipPlane = far;
    }

    /**
     * A null argument keeps the current value; new values take effect when the sky shader is next
     * built.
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
    @Override
    protected void updateProjectionMatrix(int width, int height)
    {
        // Rebuilds the projection, sky and post effects only when the surface size changes, so
        // repeated calls with the same size do nothing.
        if(lastWidth == null || lastHeight == null || width != lastWidth || height != lastHeight) {
            lastHeight = height;
            lastWidth = width;

            // The longer side spans the full frustum half-width, fishEye * nearClipPlane. Example:
            // 1920 by 1080 gives aspect 1.78 and h_mult 0.5625, so with fishEye 0.5 and near 8 the
            // near-plane half-extents are 4 and 2.25.
            float aspect = (float)width/(float)height;
            float w_mult = 1.0f;
            float h_mult = 1.0f;
            if(aspect > 1.0f)
                h_mult = 1.0f/aspect;
            if(aspect < 1.0f)
                w_mult = aspect;
            float horClipPlane = fishEye * nearClipPlane * w_mult;
            float vertClipPlane = fishEye * nearClipPlane * h_mult;
            Matrix.frustumM(projectionMatrix, 0, -horClipPlane, horClipPlane, -vertClipPlane, vertClipPlane, nearClipPlane, farClipPlane);
            // The glow pass uses the same frustum with the far plane at 0.75 * 2048 = 1536 by
            // default.
            Matrix.frustumM(glowProjectionMatrix, 0, -horClipPlane, horClipPlane, -vertClipPlane, vertClipPlane, nearClipPlane, glowFarClipPlaneRatio * farClipPlane);
            
            FullscreenShaderQuad avatarFaces = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenCloseUp.fsh"));
            avatarFaces.setUniform("player1Slide", UniformValue.tempInstance(0.0f));
            avatarFaces.setUniform("player2Slide", UniformValue.tempInstance(0.0f));
            avatarFaces.setUniform("aspectRatio", UniformValue.tempInstance((float)height/(float)width));

            skyShader = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/sky.vsh", "shaders/sky.fsh"));
            skyShader.setUniform("uYTile", UniformValue.tempInstance(backgroundYTile));
            skyShader.setUniform("uYOffset", UniformValue.tempInstance(backgroundYOffset));
            skyShader.setUniform("uXTile", UniformValue.tempInstance(backgroundXTile));
            // A failed load is logged and the sky is still added, even though its textures may not
            // be set.
            try {
                skyTexture = TextureManager.getInstance().loadTexture(cityTexture, true, true);
                if (cityTextureForeground != null) {
                    skyForegroundTexture = TextureManager.getInstance().loadTexture(cityTextureForeground, true, false);
                    skyShader.setTexture(1, skyForegroundTexture);
                }

                // Repeat horizontally, clamp vertically
                TextureBinder.getInstance().bindTextureToAnySlot(skyTexture.getTexture());
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                TextureBinder.getInstance().unbindTexture(skyTexture.getTexture());

                // Slot 0 holds the background texture and slot 1 the optional foreground.
                skyShader.setTexture(0, skyTexture);
            } catch(AssetLoadException e) {
                Log.wtf(TAG, "Could not load sky textures", e);
            }
            addBackgroundEffect(skyShader);

            // Zoom blur starts at intensity 0; updateScreenEffects drives it each frame.
            FullscreenShaderQuad zoomBlur = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenZoomBlur.fsh"));
            zoomBlur.setUniform("uCenter", UniformValue.tempInstance(0.5f, 0.7f));
            zoomBlur.setUniform("uIntensity", UniformValue.tempInstance(0.0f));
            zoomBlurPostProcess = addPostProcessEffect(zoomBlur);
            
            // Speed lines start transparent; updateRaceStats sets uOpacity while boosts are
            // active, and updateScreenEffects sets the spike count.
            FullscreenShaderQuad speedLines = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenSpeedLine.fsh"));
            speedLines.setUniform("uOpacity", UniformValue.tempInstance(0.0f));
            speedLines.setUniform("uCenter", UniformValue.tempInstance(0.5f, 0.7f));
            speedLines.setUniform("uNumSpikes", UniformValue.tempInstance(20.0f));
            speedLinesPostProcess = addIndependentPostProcessEffect(speedLines);
        }
    }

    /**
     * Returns a projection matrix for glow rendering to use.
     *
     * @param renderWidth  Render target width.
     * @param renderHeight Render target height.
     * @return A float array representing a column-major 4x4 projection matrix.
     */
    @Override
    public float[] getGlowProjectionMatrix(int renderWidth, int renderHeight) {
        // Keeps the glow matrix in step with the render size; a size that matches the last one
        // leaves it untouched.
        updateProjectionMatrix(renderWidth, renderHeight);
        return glowProjectionMatrix;
    }

    /**
     * The camera and light setters are no-ops, so outside callers cannot move the camera; only the
     * camera methods here move it, by calling super.
     */
    @Override
    public void setCamera(float x, float y, float z) { }

    @Override
    public void setLookAt(float x, float y, float z) { }

    @Override
    public void setLightColor(float r, float g, float b) { }

    @Override
    public void setAmbientLightColor(float r, float g, float b) { }

    @Override
    public void setLightDirection(float x, float y, float z) { }

    /**
     * Actor flashed when the player reaches the finish marker.
     */
    public void specifyFinishLineActor(Actor finishLineActor) {
        this.finishLineActor = finishLineActor;
    }

    /**
     * Added to the scene and kept as a reference.
     */
    public void setRaceTrack(Actor raceTrack) {
        this.addActor(raceTrack);
        this.raceTrack = raceTrack;
    }
    
    /**
     * x and y are the building's world x and z; updateBuildingRenderOrder uses them for depth
     * sorting and culling.
     */
    public void addBuilding(Actor buildingActor, float x, float y) {
        this.addActor(buildingActor);
        buildings.add(new ActorLocation(buildingActor, x, y));
    }
    
    /**
     * Recorded in props together with its ground-plane position.
     */
    public void addProp(Actor propActor, float x, float y) {
        this.addActor(propActor);
        
        props.add(new ActorLocation(propActor, x, y));
    }

    /**
     * Hidden until the camera comes near its start point.
     */
    public void addBatchedActor(Actor actor, float x, float y, Float endX, Float endY) {
        addBatchedActor(actor, x, y, endX, endY, false);
    }
    
    /**
     * A hidden actor gets all its components hidden now; updatePropVisibility reveals it when the
     * camera comes within 128 units of x, y.
     */
    public void addBatchedActor(Actor actor, float x, float y, Float endX, Float endY, boolean visible) {
        this.addActor(actor);
        if (!visible) {
            actor.hideAllComponents();
        }
        batchActorLocations.add(new BatchActorLocation(actor, x, y, endX, endY, visible));
    }
    
    /**
     * The car must have components named body, wheel_fl, wheel_bl, wheel_fr and wheel_br, since
     * each one's decalTransparency is set to 0 without a check.
     */
    public void addCar(Actor car) {
        this.addActor(car);
        cars.add(car);
        car.getComponent("body").setUniform("decalTransparency", new UniformValue(0.0f));
        car.getComponent("wheel_fl").setUniform("decalTransparency", new UniformValue(0.0f));
        car.getComponent("wheel_bl").setUniform("decalTransparency", new UniformValue(0.0f));
        car.getComponent("wheel_fr").setUniform("decalTransparency", new UniformValue(0.0f));
        car.getComponent("wheel_br").setUniform("decalTransparency", new UniformValue(0.0f));
    }
    
    /**
     * The LightSource constructor copies color, so the caller may reuse its array.
     */
    public void addLightSource(float x, float y, float intensity, float[] color) {
        lightSources.add(new LightSource(x, y, intensity, color));
    }
    
    /**
     * Linear search by ground-plane distance; returns null when there are no lights or when every
     * light is 10000 or more away.
     */
    protected LightSource getNearestLightSource(float x, float y) {
        LightSource nearest = null;
        float nearestDist = 10000;

        for (int i = 0; i < lightSources.size(); i++) {
            LightSource ls = lightSources.get(i);
            float dist = (float)Math.sqrt((ls.x - x) * (ls.x - x) + (ls.y - y) * (ls.y - y));
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = ls;
            }
        }
        
        return nearest;
    }

    /**
     * Replaces any previous player car actor, then wires glow shaders, smoke, wind, charge,
     * lightning, exhaust and brake lights to the new one; rgb must hold at least three values.
     */
    public void setPlayerCar(Actor car, float[] rgb, int drivetrainType) {
        if (null != playerCar) {
            removeActor(playerCar);
        }

        addActor(car);
        playerCar = car;
        // Starts with a black glow; updateSpecialEffects overwrites uGlowColor every step.
        playerCar.getComponent("body").setGlowShader(carGlowShader);
        playerCar.getComponent("body").setUniform("uGlowColor", UniformValue.tempInstance(0, 0, 0, 1.0f));

        for (int i = 0; i < CAR_BRAKELIGHT_COMPONENTS.length; i++) {
            if (playerCar.getComponent(CAR_BRAKELIGHT_COMPONENTS[i]) != null) {
                playerCar.getComponent(CAR_BRAKELIGHT_COMPONENTS[i]).setGlowShader(carGlowShader);
                playerCar.getComponent(CAR_BRAKELIGHT_COMPONENTS[i]).setUniform("uGlowColor", UniformValue.tempInstance(0, 0, 0, 1.0f));
            }
        }
        
        // At VERY_LOW or below, the bodyShell component is hidden.
        if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_LOW) <= 0) {
            playerCar.hideComponent("bodyShell");
        }

        if (drivetrainType < CAR_WHEEL_SMOKE_COMPONENTS.length){
            for (int i=0; i<CAR_WHEEL_SMOKE_COMPONENTS[drivetrainType].length; i++) {
                playerSmokeEmitter.attachToModelComponent(playerCar.getComponent(CAR_WHEEL_SMOKE_COMPONENTS[drivetrainType][i]));
            }
        }

        // Smoke starts off; updateSpecialEffects turns it on in corner middles.
        playerSmokeEmitter.setEnabled(false);

        // Offsets: x of plus and minus 10 for left and right, heights 0, 7.5 and 15, all 20 units
        // back along z.
        Actor.ModelComponent carBody = playerCar.getComponent("body");
        playerWindRibbonA.attachComponent(carBody);
        playerWindRibbonA.setOffset(10, 0, -20.0f);
        playerWindRibbonB.attachComponent(carBody);
        playerWindRibbonB.setOffset(-10, 0, -20.0f);
        playerWindRibbonC.attachComponent(carBody);
        playerWindRibbonC.setOffset(10, 7.5f, -20);
        playerWindRibbonD.attachComponent(carBody);
        playerWindRibbonD.setOffset(-10, 7.5f, -20);
        playerWindRibbonE.attachComponent(carBody);
        playerWindRibbonE.setOffset(10, 15.0f, -20f);
        playerWindRibbonF.attachComponent(carBody);
        playerWindRibbonF.setOffset(-10, 15.0f, -20f);

        playerChargeEffect.attachToModelComponent(playerCar.getComponent("body"));

        if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_HIGH) >= 0) {
            for (int j = 0; j < NUM_LIGHTNING_BOLTS; j++) {
                lightningRibbonControllers[j].attachToActor(playerCar);
            }
        }

        // Exhaust ribbons
        for (int i = 0; i < EXHAUST_BONE_NAMES.length; i++) {

            if (playerCar.getBoneTransform(EXHAUST_BONE_NAMES[i]) != null) {
                ExhaustRibbonController exhaustRibbonController = new ExhaustRibbonController();
                exhaustRibbonController.attachToBone(playerCar, playerCar.getBoneTransform(EXHAUST_BONE_NAMES[i]));
                exhaustRibbonController.setOffset(0,0,3);
                exhaustRibbonController.setLocalVelocityVector(0,0,-1);

                RibbonTrailActor exhaustRibbon = new RibbonTrailActor(exhaustRibbonController);
                exhaustRibbon.attachToScene(this);
                playerExhaustControllers.add(exhaustRibbonController);
            }
        }

        // Brake light
        float[] red = new float[] {1, 0, 0, 1};
        for (int i = 0; i < BRAKE_LIGHT_BONE_NAMES.length; i++) {
            if (playerCar.getBoneTransform(BRAKE_LIGHT_BONE_NAMES[i]) != null) {
                BoneTrailActor brakeLight = new BoneTrailActor(playerCar, playerCar.getBoneTransform(BRAKE_LIGHT_BONE_NAMES[i]), TrailActor.TrailShape.HEXAGON, 30, .5f, red, red);
                brakeLight.setOffset(0,0,3);
                brakeLight.setFade(0f);
                addActor(brakeLight);
                playerBrakeLights.add(brakeLight);
            }
        }

        playerCarColor[0] = rgb[0];
        playerCarColor[1] = rgb[1];
        playerCarColor[2] = rgb[2];
        // The charge particles take the car's color.
        setPlayerChargingColor(playerCarColor[0], playerCarColor[1], playerCarColor[2]);
    }

    public void setPlayerSkidMarker(SkidTrailActor playerSkidMarker) {
        // At VERY_LOW or below, the new marker is ignored and any earlier marker stays.
        if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_LOW) > 0) {
            if (null != this.playerSkidMarker) {
                removeActor(this.playerSkidMarker);
            }

            for (int i = 0; i < CAR_SKID_MARK_COMPONENTS.length; i++) {
                playerSkidMarker.attachToComponent(playerCar.getComponent(CAR_SKID_MARK_COMPONENTS[i]));
            }
            playerSkidMarker.setRenderPriority(-1);
            addActor(playerSkidMarker);
            this.playerSkidMarker = playerSkidMarker;
        }
    }
    
    /**
     * Sorts and culls buildings by depth along the camera's horizontal view direction. Example:
     * with the camera at depth 500 along that axis, buildings whose depth lies between 500 and
     * 2500 are shown, the rest are hidden, and each building's render priority becomes its integer
     * depth.
     */
    public void updateBuildingRenderOrder() {
        // Horizontal view direction of the camera
        for (int i = 0; i < 3; i++) {
            viewAxis[i] = lookAt[i] - camera[i];
        }
        // Length of the ground-plane part only, so viewAxis[0] and viewAxis[2] form a unit vector
        // in x-z.
        float axisLen = (float)Math.sqrt(viewAxis[0] * viewAxis[0] + viewAxis[2] * viewAxis[2]);
        
        for (int i = 0; i < 3; i++) {
            viewAxis[i] /= axisLen;
        }
        
        // The camera's own depth along the same axis, which is the near edge of the visible
        // window.
        float camdist = viewAxis[0] * camera[0] + viewAxis[2] * camera[2];
        
        for (int i = 0; i < buildings.size(); i++) {
            ActorLocation building = buildings.get(i);
            float dist = viewAxis[0] * building.x + viewAxis[2] * building.y;
            // Clamped to plus or minus 100000, so the int cast of the priority stays within a
            // fixed range.
            if (dist > 100000) {
                dist = 100000;
            } else if (dist < -100000) {
                dist = -100000;
            }
            // Show only buildings up to 2000 units ahead of the camera
            if (dist < camdist || dist > camdist + 2000) {
                building.actor.hideComponent("building");
            } else {
                building.actor.showComponent("building");
            }
            building.actor.setRenderPriority((int)dist);
        }
        // Priorities have changed, so update re-sorts the components once.
        componentsSortOrderDirtyFlag = true;
    }
    
    /**
     * Reveals batched actors near the camera and hides them near their end points, then fades
     * visible ones in. The scan starts at _lastHiddenPropIndex, so once an actor is hidden, the
     * ones before it in the list are not checked again.
     */
    public void updatePropVisibility() {
        // catch up to last hidden
        for (int i = _lastHiddenPropIndex; i < batchActorLocations.size(); i++) {
            BatchActorLocation bal = batchActorLocations.get(i);
            if (bal.visible) {
                if (bal.endX != null && bal.endY != null) {
                    // hide if close to end point
                    float xDiff = bal.endX - camera[0];
                    float yDiff = bal.endY - camera[2];
                    
                    float distToCam = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
                    // Within 128 ground units of the end point, the actor is hidden and the scan
                    // start moves up to it.
                    if (distToCam < 128) {
                        bal.visible = false;
                        bal.actor.hideAllComponents();
                        _lastHiddenPropIndex = i;
                    }
                }
            } else {
                // show if close to start point
                float xDiff = bal.x - camera[0];
                float yDiff = bal.y - camera[2];
                
                float distToCam = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
                
                // Within 128 units of the start point the actor is shown, with uColor reset to
                // zero so the fade below starts from nothing.
                if (distToCam < 128) {
                    bal.visible = true;
                    bal.actor.showAllComponents();
                    bal.actor.modifyParameters("uColor", UniformValue.tempInstance(0, 0, 0, 0));
                }
            }
            
        }
        for (RaceScene.BatchActorLocation bal : batchActorLocations) {
            // Fade visible props in
            if (bal.visible) {
                if (bal.opacity < 0.995f) {
                    // Closes 5% of the gap to full opacity per call: from 0 it goes 0.05, 0.0975,
                    // 0.1426 and so on, and snaps to 1 once past 0.995.
                    bal.opacity += (0.05f * (1.0f - bal.opacity));
                } else {
                    bal.opacity = 1.0f;
                }

                bal.actor.modifyParameters("uColor", UniformValue.tempInstance(bal.opacity, bal.opacity, bal.opacity, bal.opacity));
            }
        }
    }

    /**
     * Needs setRaceLine and registerUser for both slots first, because it reads the corners and
     * each car's skidpad.
     */
    public void startSimulation() {
        // cornerId starts at -1, so these calls load corner 0 and its speed limit for each car.
        updateNextCorner(1);
        updateNextCorner(0);

        try {
            guideline = ModelManager.getInstance().loadActor("drift_driftpad.actor");
            guideline.setScale(1, 1, 1);
        } catch (Exception e) {
            Log.wtf(TAG, "Could not load drift pad actor", e);
        }

        accumulatedRaceTime = 0;
        // Slot 0 eases toward the 0.7 ghost transparency once turnToGhost has marked it.
        fadeGhost(0, 0.7f);
        // A unit quaternion with x = -0.004 and w = sqrt(1 - x²), multiplied into the player's
        // angular velocity to give the chassis a small pitch kick at launch.
        _bodyRockQuat[0] = -0.004;
        _bodyRockQuat[1] = 0;
        _bodyRockQuat[2] = 0;
        _bodyRockQuat[3] = Math.sqrt(1.0 - _bodyRockQuat[0] * _bodyRockQuat[0]);

        Quaternion.multiplyQQ(bodyAngularVelocity[1], 0, bodyAngularVelocity[1], 0, _bodyRockQuat, 0);

        // From here on, update runs updateSimulation instead of the pre-race rumble.
        simulationStarted = true;
    }

    /**
     * Needs setRaceLine and setStatsSimulator first: it reads paths[user] for the start position
     * and builds the base stats through the simulator.
     */
    public void registerUser(int user, int carId, Driver.Stats stats, CarStats baseCarStats, CarStats carStats, CarRequiredStats carRequiredStats, Actor actor, TrailActor trailActor, LinkedList<ActionRecord> actionHistory) {
        driverStats[user] = stats;
        this.carStats[user] = carStats;
        this.requiredStats[user] = carRequiredStats;
        actors[user] = actor;
        trailActors[user] = trailActor;
        // The trail is hidden until a boost fades it in.
        trailActor.setFade(0);

        // Base stats that updateRaceStats later scales with boost multipliers.
        baseRaceStats[user] = statsSimulator.getRaceStats(carId, carStats, baseCarStats, carRequiredStats, stats);

        carPosition[user] = new float[3];
        // Synchronized list; updateRaceStats holds its lock while iterating over it and removing
        // expired boosts.
        userBoosts[user] = Collections.synchronizedList(new LinkedList<Boost>());

        // Set the users to the starting position
        actors[user].setTranslate(-paths[user].x[0] * 9.0f, 0, paths[user].y[0] * 9.0f);

        // Shared by both slots but read only for slot 0; a null history leaves the ghost with an
        // empty list to replay.
        this.actionHistory = actionHistory;
        if (this.actionHistory == null) {
            this.actionHistory = new LinkedList<>();
        }

        // Lets startSimulation's updateNextCorner call advance to corner 0.
        cornerId[user] = -1;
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
        // The callback runs when the boost deactivates; only player boosts get one that undoes
        // their visuals.
        Boost.OnDeactivateCallback callback = null;
        Boost boost = null; //What to add to the userBoosts list when we're all done

        final BoostType boost_type;
        switch(event) {
            case CORNER_ENTRY:
                // Visual effects apply only to slot 1; ghost boosts change stats without any
                // effects.
                if (user == 1) {
                    // A missed entry still gets a boost and a callback, but no charge particles.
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

                // Tech-tree boost type 1. CORNER_ENTRY is bound to segments and ends at
                // finalSegment, the last segment of the action.
                boost_type = techTree.getBoostType(1);
                boost = new Boost(user, boost_type, handler, bus);
                boost.activate(quality, finalSegment, callback);
                break;

            case CORNER_EXIT:
                // Timed boost: it starts at the current race time and lasts the boost type's
                // duration, converted from seconds to milliseconds, so 1.5 becomes 1500.
                boost_type = techTree.getBoostType(2);
                boost = new Boost(user, boost_type, handler, bus);
                boost.activate(quality, (long) accumulatedRaceTime,
                        (long) (boost_type.duration * 1000), new Boost.OnDeactivateCallback() {
                    @Override
                    public void onDeactivate() {
                    }
                });
                break;

            case DRIFT:

                if (user == 1) {
                    // Quality 0 gets no visuals. Otherwise the glow and the player's trail fade
                    // over 1000 * quality milliseconds, so 0.6 gives 600.
                    if (quality > 0) {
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

                    // Records the drift only for the player; ghost drifts come from its history.
                    userActions.add(new ActionRecord(racePositions[1], "Drift", quality, 0));
                }

                boost_type = techTree.getBoostType(3);

                boost = new Boost(user, boost_type, handler, bus);
                // Quality only sets the length here: the boost runs at full strength for 1000 *
                // quality milliseconds.
                boost.activate(1.0f, (long) accumulatedRaceTime,
                        (long)(1000 * quality), callback);

                break;

            case STRAIGHT_ENTRY:
                if (user == 1) {
                    // An early entry still boosts, but shows no charge, wind or glow.
                    if (feedback != ActionFeedback.EARLY_ENTRY) {
                        if (quality > 0) {
                            setPlayerChargingIntensity(1, 0.5f);
                            setPlayerCharging(true);
                            setPlayerWind(true);
                            setPlayerChargeSpawning(true);
                            // The glow moves toward the car's color over 3000 milliseconds.
                            setPlayerTargetGlow(playerCarColor[0],
                                    playerCarColor[1], playerCarColor[2], 3000);
                        }
                    }

                    // Undoes wind, charge and glow whenever the straight boost ends, whether or
                    // not they were turned on.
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
                // No visuals here; callback stays null for this event.
                boost_type = techTree.getBoostType(5);

                boost = new Boost(user, boost_type, handler, bus);
                boost.activate(quality, (long) accumulatedRaceTime,
                        (long) (boost_type.duration*1000), callback);
                break;

            case STRAIGHT_BOOST:
                if (user == 1) {
                    if (quality > 0) {
                        // The glow jumps to the car's color and fades back to black over 1000 *
                        // quality milliseconds.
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
                // Tech-tree type 7, timed like the exit boosts.
                boost_type = techTree.getBoostType(7);

                boost = new Boost(user, boost_type, handler, bus);
                boost.activate(quality, (long) accumulatedRaceTime,
                        (long) (boost_type.duration * 1000), callback);
                break;
        }

        //if this is not a dummy, add it to the appropriate list.
        if(boost != null) {
            // updateRaceStats picks the boost up on the next step and removes it once updateState
            // reports it over.
            userBoosts[user].add(boost);
        }
    }

    /**
     * Segment index of the player car.
     */
    public int getPlayerSegment() {return segments[1];}
    /**
     * Fraction of its total length the given car has covered.
     */
    public float getProgress(int user) {
        //guarantee progress is at most 1
        return Math.min(1.0f, racePositions[user] / totalLengths[user]);
    }

    /**
     * Set the race line and the arrays dependent on it
     * @param raceLine the race line to drive on
     */
    public void setRaceLine(RaceLine raceLine) {
        // update runs first so the path, splines and lengths are current before they are copied
        // into both slots, which then share the same arrays.
        this.raceLine = raceLine;
        this.raceLine.update();

        paths[1] = raceLine.path;
        paths[0] = raceLine.path;
        splines[1] = raceLine.spline;
        splines[0] = raceLine.spline;
        ghostSpline = raceLine.ghostSpline;
        lengths[1] = raceLine.lengths;
        lengths[0] = raceLine.lengths;
        totalLengths[1] = raceLine.totalLength;
        totalLengths[0] = raceLine.totalLength;
        carPosition[1] = new float[3];
        carPosition[0] = new float[3];

    }

    /**
     * RPMRedLine scales rpm in updateRPM, and rpmFinal is capped 500 above it.
     */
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
        // Needs setRaceLine and registerUser for slot 1 first: the arrows read the line's actions
        // and path, and pad sizes come from calculateEntryExitZoneSize, which reads slot 1's
        // stats.
        try {
            // Template mesh; each action set gets a DriftArrowActor that instances it once per
            // segment.
            Actor driftArrow = ModelManager.getInstance().loadActor("props_arrow.actor");

            // Index into racepadLocations, advanced once for every pad made, entry and exit alike.
            int mPadNum = 0;
            for (RaceLine.Action[] actionSet : raceLine.actions) {
                DriftArrowActor driftArrowBatch = new DriftArrowActor(driftArrow);
                for (int i = 0; i < actionSet.length; i++) {
                    RaceLine.Action action = actionSet[i];
                    // One arrow per segment, from start to finish inclusive. The heading reads
                    // path point j + 1, so finish must be below the last path index.
                    for (int j = action.start; j <= action.finish; j++) {

                        Transform arrowTransform = new Transform();
                        // Path to world: x is negated and both axes are scaled by 9, the same
                        // mapping updateActor uses for the cars.
                        float arrow_x = -raceLine.path.x[j] * 9f;
                        float arrow_y = 0.09f;
                        float arrow_z = raceLine.path.y[j] * 9f;
                        float arrow_rx = 0;
                        // Heading in degrees from the segment's direction; the signs, pads and
                        // marker all share it.
                        float arrow_ry = (float) (-180 / Math.PI * Math.atan2((raceLine.path.x[j + 1] - raceLine.path.x[j]), (raceLine.path.y[j + 1] - raceLine.path.y[j])));
                        float arrow_rz = 0;
                        arrowTransform.setTranslate(arrow_x, arrow_y, arrow_z);
                        arrowTransform.setRotate(arrow_rx, arrow_ry, arrow_rz);
                        driftArrowBatch.addInstance(arrowTransform);

                        // The sign sits driftSignForwardOffset ahead along the heading; the pad
                        // offset below is the same distance behind.
                        float actor_x = driftSignForwardOffset * (float) Math.sin(arrow_ry * Math.PI / 180f);
                        float actor_y = 0f;
                        float actor_z = driftSignForwardOffset * (float) Math.cos(arrow_ry * Math.PI / 180f);

                        float padRotate = arrow_ry;
                        float padX = -driftSignForwardOffset * (float) Math.sin(padRotate * Math.PI / 180f);
                        float padY = -driftSignForwardOffset * (float) Math.cos(padRotate * Math.PI / 180f);
                        float padPosX = arrow_x + padX;
                        float padPosZ = arrow_z + padY;

                        // Pad width scale used when no track pad data applies.
                        float scaleX = 10f;

                        // Use the race pad placement from the track data when available
                        if (racepadLocations != null && mPadNum < racepadLocations.size()) {

                            RaceTrack.RacePad racePad = racepadLocations.get(mPadNum);

                            // Track pads give their rotation in radians, converted to degrees
                            // here, and an offset of zoneSize * 24 / 8.88 along the pad's heading;
                            // a zone size of 15 gives an offset of about 40.5 units.
                            padRotate = (float) (180 / Math.PI * racePad.rotation);

                            padX = calculateEntryExitZoneSize() * 24 / 8.88f * (float) Math.sin(padRotate * Math.PI / 180f);
                            padY = calculateEntryExitZoneSize() * 24 / 8.88f * (float) Math.cos(padRotate * Math.PI / 180f);

                            padPosX = racePad.x + padX;
                            padPosZ = racePad.y + padY;

                            // The track pad's width over 96 gives the x scale.
                            scaleX = (racePad.width / 96f);
                        }

                        // First segment of the set's first action: creates an entry pad, a sign
                        // and a trigger marker.
                        if (j == action.start && i == 0) {

                            Actor driftPad = ModelManager.getInstance().loadActor("drift_driftpad.actor");

                            driftPad.setTranslate(padPosX, 0.5f, padPosZ);
                            driftPad.setRotate(0, padRotate, 0);
                            // Depth scale is zoneSize / 8.88, so a 15-unit zone gives about 1.69.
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
                            // The sign is raised 13 units, the DRIFT_SIGN_HEIGHT value, and turned
                            // to face back along the heading.
                            driftGuide.setTranslate(arrow_x + actor_x, 13 + actor_y, arrow_z + actor_z);
                            driftGuide.setRotate(0, 180 + arrow_ry, 0);
                            // Keyed by the sign's index, which equals the index of the marker
                            // added just below.
                            driftIconIsHidden.put(driftEntryExitSigns.size(), false);
                            driftEntryExitSigns.add(driftGuide);
                            addActor(driftGuide);

                            // Enqueue the hide/show events upon entry to previous corner
                            EffectTriggerMarker effectTriggerMarker =
                                    new EffectTriggerMarker(arrow_x, 0, arrow_z,
                                            arrow_x + actor_x, 13 + actor_y, arrow_z + actor_z);
                            // When the car reaches this arrow, the marker hides this sign and the
                            // pad created before the current one.
                            effectTriggerMarker.actorsToHide.add(driftGuide);
                            if (driftPads.size() >= 2) {
                                effectTriggerMarker.actorsToHide.add(driftPads.get(driftPads.size() - 2));
                            }
                            shatterPoints.add(effectTriggerMarker);

                            //hide the pad and sign until an earlier trigger shows them
                            if(shatterPoints.size() >= 4) {
                                // From the fourth marker on, the pad and sign stay hidden until
                                // the marker three places earlier fires: with markers 0 to 5,
                                // marker 2 reveals those of marker 5. The pads and signs of the
                                // first three markers are visible from the start.
                                shatterPoints.get(shatterPoints.size() - 4).actorsToShow.add(driftPad);
                                shatterPoints.get(shatterPoints.size() - 4).actorsToShow.add(driftGuide);
                                // hide the ones we don't want currently shown
                                driftPad.hideAllComponents();
                                driftGuide.hideAllComponents();
                            }
                        }

                        // Last segment of the set's last action: creates an exit pad, an exit sign
                        // and a marker, wired the same way as the entry.
                        if (j == action.finish && i == (actionSet.length - 1)) {
                            Actor driftPad = ModelManager.getInstance().loadActor("drift_driftpad.actor");

                            // The exit pad is pulled back by half the pad offset from the arrow
                            // point.
                            padPosX -= 0.5f * padX;
                            padPosZ -= 0.5f * padY;

                            driftPad.setTranslate(padPosX, 0.5f, padPosZ);
                            driftPad.setRotate(0, padRotate, 0);
                            driftPad.setScale(scaleX, 1.0f, calculateEntryExitZoneSize() / 8.88f);

                            mPadNum++;

                            driftPads.add(driftPad);
                            addActor(driftPad);

                            // Exit sign, placed and oriented like the entry sign.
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

                // Priority 100000, the upper bound that building priorities are clamped to.
                driftArrowBatch.setRenderPriority(100000);
                // The mesh is built once all of the set's instances have been added.
                driftArrowBatch.generateMesh();
                driftArrowBatch.modifyParameters("color",new UniformValue(0.902f, 0.902f, 0.902f));
                addActor(driftArrowBatch);
                // Keyed by the set's start segment, the key that startEntry, updateArrows and
                // resetArrows use.
                driftArrows.put(actionSet[0].start, driftArrowBatch);

                //hide the arrow on initialization.
                shatterPoints.get(shatterPoints.size() - 1).actorsToHide.add(driftArrowBatch);
                // The arrows hide when this set's last marker fires. From the third marker on,
                // they also start hidden until the marker two places earlier shows them.
                if(shatterPoints.size() >= 3) {
                    shatterPoints.get(shatterPoints.size() - 3).actorsToShow.add(driftArrowBatch);
                    driftArrowBatch.hideAllComponents();
                }
            }

            // Setup finish marker (directly after last target index on line)
            int j = raceLine.finishSegment + 1;
            // The finish marker sits one segment past raceLine.finishSegment and reads the
            // following point for its heading; its radius is 20 instead of the default 10.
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
            // Last marker. No sign or pad shares its index, so updateSpecialEffects flashes
            // finishLineActor for it.
            shatterPoints.add(effectTriggerMarker);

            // The wheel and needle start at minimum scale and grow when
            // setEnableBalanceWheel(true) raises the target size.
            balanceWheel = ModelManager.getInstance().loadActor("balance_bar.actor");
            balanceWheelNeedle = ModelManager.getInstance().loadActor("balance_bar_needle.actor");
            balanceWheel.setScale(BALANCE_WHEEL_MIN_SIZE, BALANCE_WHEEL_MIN_SIZE, BALANCE_WHEEL_MIN_SIZE);
            balanceWheelNeedle.setScale(BALANCE_WHEEL_MIN_SIZE,BALANCE_WHEEL_MIN_SIZE,BALANCE_WHEEL_MIN_SIZE);
            addActor(balanceWheel);
            addActor(balanceWheelNeedle);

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

            // Makes the next updateBalanceWheel push the band widths, and makes update re-sort
            // components for the new actors.
            balanceWheelDirtyFlag = true;
            componentsSortOrderDirtyFlag = true;

        } catch (AssetLoadException ex) {
            // A failed load stops here, leaving the actors made so far in the scene.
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
        // Each active boost's multiplier is added to a base of 1, so two boosts of 0.2 top speed
        // give 1.4.
        float accelMult = 1.0f;
        float deceMult = 1.0f;
        float skidpadMult = 1.0f;

        //lock so these won't be edited while iterating
        synchronized(userBoosts[user]) {
            // A synchronizedList must be locked by hand while iterating; the lock also covers
            // removing finished boosts.
            ListIterator<Boost> iter = userBoosts[user].listIterator();
            Boost boost;

            while (iter.hasNext()) {
                boost = iter.next();
                //if the boost is over, remove it.
                if (!boost.updateState((long) accumulatedRaceTime, segments[user])) {
                    // A boost whose updateState returns false is over and is dropped from the
                    // list.
                    iter.remove();
                } else { //if the boost is not over, add its multiplers to the totals.
                    topspeedMult += boost.getMaximumSpeedMultipler();
                    accelMult += boost.getAccelerationMultiplier();
                    deceMult += boost.getDecelerationMultiplier();
                    skidpadMult += boost.getSkidpadMultiplier();

                    // Speed lines stay at full opacity until a boost is 70% done, then fade: 0.8
                    // done gives 0.6, and 0.95 done gives 0. With several boosts, the last one in
                    // the list sets the value.
                    float percent = boost.getPercentageFinished();
                    // full opacity until 70% finished, then fade out
                    float opacity = (percent < 0.7) ? 1 : Math.max(3.8f - 4.0f * percent, 0);

                    speedLinesPostProcess.fullscreenShaderQuad.setUniform("uOpacity",
                            UniformValue.tempInstance(opacity));
                }
            }
        }

        // Written every step, so stats fall back to base as soon as the last boost ends.
        baseRaceStats[user].setMultipliers(accelMult, deceMult, skidpadMult, topspeedMult);
    }

    /**
     * Race time, in the same units as dt.
     */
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
        // Factors below 1 give slow motion, and the renderer then gets an accumulation of 0.1
        // instead of 1; the accumulation is applied only when a surface view is set.
        simulationSpeedFactor = factor;
        if(stingSurfaceView != null) {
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
        // updateActor eases the actual miss distance toward this value.
        driftMissTargetDistance[user] = distance;
    }

    /** Get braking distance required to reach {@code allowed_speed}
     * @param cur_speed Speed of the vehicle
     * @param allowed_speed The speed the curve can be taken at
     * @param Deceleration of vehicle
     * @return Amount of distance required to achieve {@code allowed_speed}
     */
    private float getBrakeDistance(float cur_speed, float allowed_speed, float Deceleration) {
        // (v² - a²) / (2d): slowing from 50 to 30 with deceleration 20 needs (2500 - 900) / 40 =
        // 40. The result is negative when the car is already below the allowed speed, which makes
        // the caller keep accelerating.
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
        // sqrt(radius * skidpad) scaled by RaceStats.SPEED_MULTIPLIER: radius 100 and skidpad 4
        // give 20 times the multiplier.
        return (float) Math.sqrt(curveRadius * skidpad_sq) * RaceStats.SPEED_MULTIPLIER;
    }

    private void updateNextCorner(int index) {
        // Moves to the next corner. Past the last one, the last corner stays current and the limit
        // becomes 10000.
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
        // Recomputed every step because boosts change the skidpad multiplier.
        if (cornerId[index] < raceLine.corners.length) {
            nextAllowedSpeed[index] = getAllowedSpeed(index, cornerId[index], baseRaceStats[index].getSkidpad());
        } else {
            nextAllowedSpeed[index] = 10000.0f;
        }
    }

    private void updateRPM() {
    	// Built once, on the first call: six speeds in steps of one fifth of max speed, with index
    	// 0 being 0.
    	if (gearTopSpeed == null) {
    		gearTopSpeed = new float[6];
    		for (int i = 1; i <= 5; i++) {
    			gearTopSpeed[i] = gearTopSpeed[i-1] + baseRaceStats[1].getMaxSpeed()/5.0f;
    		}
    	}
    	// Shifts up at most one gear per call when speed passes the current gear's top. Otherwise
    	// it shifts down while speed is below the lower gear's top, except in a corner middle.
    	if ((speeds[1] > gearTopSpeed[gear]) && (gear < 5)) {
    		gear++;
    	} else {
    		while((!inCornerMiddle[1]) && (speeds[1] < gearTopSpeed[gear - 1]) && (gear > 1)) {
    			gear--;
    		}
    	}
    	rpm = (speeds[1] / (gearTopSpeed[gear])) * rpmRedLine;
		if ((inCornerMiddle[1]) && (rpm < (rpmRedLine/1.4f))) {
			gear--;
		}

    	// Adds 0.04 per call, up to about 0.2, in corner middles, and removes 0.04 per call back
    	// to 0 outside them.
    	if ((inCornerMiddle[1]) && (driftRPMMultiplier < 0.2)) {
    		driftRPMMultiplier += 0.04;
    	} else if ((!inCornerMiddle[1]) && (driftRPMMultiplier > 0.0)) {
    		driftRPMMultiplier -= 0.04;
    		if (driftRPMMultiplier < 0.0) {
    			driftRPMMultiplier = 0.0f;
    		}
    	}

    	float driftRPMModifier = 0.0f;

    	// In a corner middle, the needle angle adds 200 RPM per degree.
    	if (inCornerMiddle[1]) {
    		driftRPMModifier = 200 * driftAngleForAudio;
    	}

    	rpmMultiplier = 1.0f + driftRPMMultiplier;
    	// Capped 500 above the red line.
    	rpmFinal = Math.min(rpm * rpmMultiplier + driftRPMModifier, rpmRedLine + 500.0f);
	}

    /**
     * Moves one car along the line for one step: replays ghost actions, auto-triggers missed
     * zones, sets speed from corner limits and braking distance, then steps across segments while
     * firing AI boosts and player action events. slowDownTime scales dt, so the car covers speed *
     * dt * factor / 1000 units.
     */
    private void advanceSimulationForUser(int index, float slowDownTime, float dt) {
        // Nothing moves once the car is on the last segment.
        if (segments[index] < raceLine.segments - 1) {
            // Replay recorded actions for the ghost racer
            if (index == 0 && actionHistory.peek() != null && actionHistory.peek().position <= racePositions[0]) {
                // At most one record is replayed per step: the head of the history, once
                // racePositions[0] reaches its position. The event names match those written to
                // userActions.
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
            // The current corner is left behind once its finish is behind the car's segment.
            if (nextCorner[index].finish < segments[index]) {
                updateNextCorner(index);
            }
            // Player passed the entry zone without acting
            if (index == 1 && entryState == 1 && racePositions[index] > entryZoneLatePosition + 2.0f) {
                // The player is 2 units past the late edge of an armed entry zone without acting,
                // so the entry runs now, rated late with quality 0, and PastStartActionZoneEvent
                // goes out.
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
                // Same for the exit zone: past the late edge plus 2, the exit runs rated late with
                // quality 0.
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
            // dt in milliseconds scaled by the speed factor; speeds are per second, hence the
            // divisions by 1000.
            float timeElapsed = dt * slowDownTime;
            lastSpeeds[index] = speeds[index];
            // Distance needed to slow to the corner limit at this car's deceleration.
            float brakeDistance = getBrakeDistance(speeds[index], nextAllowedSpeed[index], baseRaceStats[index].getDeceleration());
            float acceleration = baseRaceStats[index].getAcceleration(speeds[index]);
            // Inside the corner: above the limit the car brakes, but not below 0.1; below the
            // limit it accelerates, but not beyond the limit.
            if (segments[index] > nextCorner[index].start) {
                if (speeds[index] > nextAllowedSpeed[index]) {
                    speeds[index] = Math.max(0.1f, speeds[index] - baseRaceStats[index].getDeceleration() * timeElapsed / 1000.0f);
                } else {
                    speeds[index] = Math.min(nextAllowedSpeed[index], speeds[index] + acceleration * timeElapsed / 1000.0f);
                }
            } else if (raceLine.distanceFromStart[nextCorner[index].start] - raceLine.distanceFromStart[segments[index]]
                    - inSegPosition[index] > brakeDistance) {
                // Before the corner, the car accelerates toward max speed while the distance to
                // the corner start exceeds the braking distance; for example, 100 units left with
                // a braking distance of 40 keeps accelerating.
                speeds[index] = Math.min(baseRaceStats[index].getMaxSpeed(), speeds[index] + acceleration * timeElapsed / 1000.0f);
            } else if (speeds[index] > nextAllowedSpeed[index]) {
                // Inside the braking distance and too fast, the car brakes, floored at 0.1. Below
                // the limit, speed is left unchanged.
                speeds[index] = Math.max(0.1f, speeds[index] - baseRaceStats[index].getDeceleration() * timeElapsed / 1000.0f);
            }
            float distanceTraveled = speeds[index] * timeElapsed / 1000.0f;
            // Race position grows by the full distance, even when the segment walk below stops at
            // the last segment.
            racePositions[index] += distanceTraveled;
            float length;
            // Walks the distance across segment ends. Example: in a segment of length 10 at
            // position 7, a distance of 5 moves the car to the next segment and lands it at 2.
            for (; distanceTraveled > 0.0; distanceTraveled -= length) {
                length = lengths[index][segments[index]] - inSegPosition[index];
                if (distanceTraveled > length) {
                    segments[index]++;
                    inSegPosition[index] = 0.0f;
                    // AI opponent: entering an action's start segment fires its entry boost.
                    // Reaching the finish of its last action fires the exit boost, plus a drift
                    // boost for drift actions.
                    if (aiAction && index == 0) {
                        for (int i = 0; i < raceLine.actions.length; i++) {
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
                                    // Drift quality comes from the drift's length over speed: 100
                                    // units at speed 40 with AI quality 1 gives 100 / 40 / 2.5 =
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
                    // Player: checks actions in order and stops at the first one that posts a
                    // prepare or arms its zones, so at most one action changes state per segment
                    // crossed.
                    if (index == 1) {
                        for (int i = 0; i < raceLine.actions.length; i++) {
                            boolean postOccurred = false;
                            int actionIndex = i;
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
                                // Marked consumed so the action is armed only once; its timing
                                // results start at 0.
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
                                // The zones span the optimal point plus and minus
                                // calculateEntryExitZoneSize(): an optimal point of 500 with size
                                // 12 gives 488 to 512.
                                entryZoneEarlyPosition = entryZoneOptimalPosition - calculateEntryExitZoneSize();
                                entryZoneLatePosition = entryZoneOptimalPosition + calculateEntryExitZoneSize();
                                entryState = 1;
                                // The exit zone is centered on the finish of the set's last
                                // action.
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
                    // Stops at the last segment and drops the rest of the step's distance.
                    if (segments[index] >= raceLine.segments - 1) {
                        break;
                    }
                } else {
                    // The remaining distance fits inside this segment.
                    inSegPosition[index] += distanceTraveled;
                }
            }
            if (index == 1) {
                // Audio follows the player's position within the armed action.
                audioHelper.updateActionPosition(currentActionIndex, segments[index], inSegPosition[index]);
            }
        }
    }

    // Signed difference between two angles in degrees, wrapped to [-180, 180)
    private float angleBetween(float from, float to) {
        float diff = to - from;
        // Example: from 170 to -170 gives diff -340 and floor(-160 / 360) = -1, so the result is
        // 20.
        return diff - (float) Math.floor((180.0f + diff) / 360.0f) * 360.0f;
    }

    // Maps a drift angle to a front wheel angle, counter-steering at larger drift angles
    private double getWheelAngle(double driftAngle) {
        // Piecewise by drift size: below 15 degrees the wheel turns 20/15 of the drift, between 15
        // and 30 it runs linearly from 20 down to -40, and above 30 it stays fixed.
        float steeringMagnitude = 20.0f;
        float counterMagnitude = 40.0f;
        float turnMax = 15.0f;
        float counterMax = 30.0f;
        float diff = counterMax - turnMax;
        double angle = Math.abs(driftAngle);
        double direction = 0.0;
        if (angle != 0.0) {
            // The sign is opposite to the drift's; it is 0 when drift is 0.
            direction = -driftAngle / angle;
        }
        if (angle < turnMax) {
            // Example: a drift of 10 gives 13.3, returned as -13.3.
            angle *= (double) (steeringMagnitude / turnMax);
        } else if (angle < counterMax) {
            // A drift of 20 gives -60 / 15 * 5 + 20 = 0.
            angle = -(steeringMagnitude + counterMagnitude) / diff * (angle - turnMax) + steeringMagnitude;
        } else {
            // Beyond 30 degrees the direction is forced to 1, so the result is -40 for either
            // drift sign.
            angle = -counterMagnitude;
            direction = 1.0;
        }
        return angle * direction;
    }

        /**
         * Poses one car for the step: position from its spline plus the drift miss offset; heading
         * from drift yaw, and for the player the balance needle too; wheel steering and spin; and
         * chassis rocking. Does nothing once the car is on the last segment.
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

                        // The player follows its own spline; slot 0 follows ghostSpline with the
                        // same segment indexing.
                        RaceLine.Spline split;
                        if (i == 1) {
                                split = splines[i];
                        } else {
                                split = ghostSpline;
                        }

                        // Fraction of the way through the current segment, from 0 to 1.
                        float t; t = (inSegPosition[i]) / lengths[i][segment];

                        // Spline value, slope and curvature at t, for both axes.
                        x = split.x[segment].getValue(t);
                        y = split.y[segment].getValue(t);

                        dx = split.x[segment].getDerivative(t);
                        dy = split.y[segment].getDerivative(t);

                        ddx = split.x[segment].getSecondDerivative(t);
                        ddy = split.y[segment].getSecondDerivative(t);

                        // Heading in degrees: -atan2(dx, dy) times 180/π, the same form
                        // generateDriftArrows uses for the arrows.
                        float r = (float)(-57.29577951308232 * Math.atan2((double)dx, (double)dy));
                        float dst = (float)Math.sqrt(dx*dx + dy*dy);
                        // The slope is normalized to a unit vector unless it is zero.
                        if (dst != 0) {
                                dx = dx / dst;
                                dy = dy / dst;
                        }

                        int direction = 0;
                        float outOfLineMagnitude = 0f;
                        // Inside a drift action the car bends off the line following a parabola
                        // over its progress: 0 at both ends, 1 at the middle, 0.75 at a quarter.
                        for (int j = 0; j < raceLine.actions.length; j++) {
                                for (int k = 0; k < raceLine.actions[j].length; k++) {
                                        if (raceLine.actions[j][k].type == 0) {
                                                if (segments[i] >= raceLine.actions[j][k].start && segments[i] <= raceLine.actions[j][k].finish) {
                                                        float cornerProgress = inSegPosition[i];
                                                        for (int l = raceLine.actions[j][k].start; l < segments[i]; l++) {
                                                                cornerProgress += lengths[i][l];
                                                        }

                                                        // Progress is the distance into the action over the
                                                        // action's length, clamped to 0..1.
                                                        cornerProgress /= raceLine.actions[j][k].length;
                                                        cornerProgress = Math.min(1, Math.max(0, cornerProgress));
                                                        outOfLineMagnitude = 1f - 4 * (cornerProgress - 0.5f) * (cornerProgress - 0.5f);
                                                        direction = raceLine.actions[j][k].direction;
                                                }
                                        }
                                }
                        }

                        // Drift builds up only inside an armed drift: at the full rate before the
                        // action's midpoint, and at 4(p - 1)² of it afterwards, which is 1 at the
                        // midpoint and 0.25 at three quarters.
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
                                                                double driftChange = ((cornerProgress < 0.5f) ? 1f : 2f * (cornerProgress - 1f) * (2f * (cornerProgress - 1f))) * 75f * speeds[i] / raceLine.actions[j][k].radius * raceLine.actions[j][k].direction * dt;

                                                                drift[i] += driftChange;
                                                        }
                                                }
                                        }
                                }

                                // smooth the needle towards its target position
                                float toNeedlePos = needlePosition - smoothedNeedlePosition;
                                smoothedNeedlePosition += toNeedlePos * 0.10 * 33.0 / dt;
                        } else {
                                // smooth to center drift angle
                                float toZeroDrift = 0.5f - smoothedNeedlePosition;
                                smoothedNeedlePosition += toZeroDrift * 0.05 * 33.0 / dt;
                        }

                        // bleed off drift
                        drift[i] /= 1.1f * dt;

                        // average drift to smooth on tire spin
                        for (int j = avgDrift[i].length - 1; j > 0; --j) {
                                // The thirty-sample history shifts one place with the newest value
                                // at index 0, then is averaged into lastAvgDrift.
                                avgDrift[i][j] = avgDrift[i][j - 1];
                        }
                        avgDrift[i][0] = drift[i];

                        float avg = 0f;

                        for (int j = 0; j < avgDrift[i].length; ++j) {
                                avg += avgDrift[i][j];
                        }

                        avg /= avgDrift[i].length;
                        lastAvgDrift[i] = avg;

                        // Eases the miss distance toward its target by a factor of 0.97 per 100
                        // ms; at a dt of 33, about 1% of the gap closes per step.
                        float lerpValue = (float)Math.pow(0.97f, dt / 100f);
                        driftMissDistance[i] = lerpValue * driftMissDistance[i] + (1 - lerpValue) * driftMissTargetDistance[i];

                        // Offset perpendicular to the direction of travel, signed by the action's
                        // direction and scaled by the miss distance and the parabola.
                        float distForward = -driftMissDistance[i] * outOfLineMagnitude * (-dy * direction);
                        float distLeft = -driftMissDistance[i] * outOfLineMagnitude * (dx * direction);
                        // Same path-to-world mapping as the arrows, with the sideways miss offset
                        // applied.
                        actors[i].setTranslate(-9f * x - distForward, 0f, 9f * y + distLeft);

                        // find the corner we're drifting through, if any
                        RaceLine.Corner cornerToUse = null;
                        // When several corners' drift windows contain the segment, the last one in
                        // the list is used.
                        boolean exitingCurrentCorner = false;
                        inCornerMiddle[i] = false;
                        for (int j = 0; j < raceLine.corners.length; ++j) {
                                if (segments[i] >= raceLine.corners[j].driftStart && segments[i] <= raceLine.corners[j].driftFinish) {
                                        cornerToUse = raceLine.corners[j];
                                        inCornerMiddle[i] = (segments[i] >= cornerToUse.driftStart && segments[i] <= cornerToUse.driftFinish);
                                        if (segments[i] >= cornerToUse.finish) {
                                                exitingCurrentCorner = true;
                                        }
                                }
                        }

                        // Target drift yaw is 2260.8 / radius + cornerLength / 10, signed against
                        // the corner's direction and clamped to plus or minus 90. Example: radius
                        // 100 and length 200 give 42.6, so direction 1 yields -42.6.
                        float targetAngle = 0.0f;
                        if (cornerToUse != null) {
                                float cornerLength = 0f;
                                for (int j = cornerToUse.start; j < cornerToUse.finish; j++) {
                                        cornerLength += lengths[i][j];
                                }

                                targetAngle = (2260.8f / cornerToUse.radius + cornerLength / 10f) * -cornerToUse.direction;
                                if (targetAngle > 90f) {
                                        targetAngle = 90f;
                                } else if (targetAngle < -90f) {
                                        targetAngle = -90f;
                                }

                                // Past the corner's finish, the target is straight again.
                                if (exitingCurrentCorner) {
                                        targetAngle = 0f;
                                }
                        }

                        // we're going to have two different smooth rates depending on whether or not we're an exiting situation.
                        if (exitingCurrentCorner) {
                                // While exiting, the angle eases 7% per step toward the target;
                                // otherwise 5%.
                                smoothedDriftAngle[i] = smoothedDriftAngle[i] * (0.93f) + targetAngle * (0.07f);
                        } else {
                                smoothedDriftAngle[i] = smoothedDriftAngle[i] * (0.95f) + targetAngle * (0.05f);
                        }

                        float driftRotate = smoothedDriftAngle[i];

                        // We're doing the whole rotation based on race line driving.
                        if (i == 1) {
                                // The player's heading adds -90 degrees per unit that the smoothed
                                // needle sits off the wheel center: needle 0.7 with center 0.5
                                // gives -18.
                                float distanceFromCenter = (smoothedNeedlePosition - balanceWheelCenterPosition);
                                float needleRotation = -90.0f * distanceFromCenter;
                                driftAngleForAudio = Math.abs(needleRotation);

                                // With the wheel off and no corner, the needle and the center each
                                // move 40% of the way toward 0.5 per step.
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
                                // The ghost's heading uses the drift yaw only.
                                actors[i].setRotate(0, (r - driftRotate), 0);
                        }

                        // Animate tires
                        double quaternionAngle = getWheelAngle(lastAvgDrift[i]);

                        quaternionAngle *= (33.0 / dt);
                        // Steering is a y-axis quaternion from the averaged drift, and spin an
                        // x-axis quaternion from tireSpinAngle; both take half of the angle in
                        // degrees, as sin and cos of π * angle / 360.
                        _drift[1] = Math.sin(-Math.PI * quaternionAngle/360.0);
                        _drift[3] = Math.cos(-Math.PI * quaternionAngle/360.0);
                        _spinTires[0] = Math.sin(Math.PI * tireSpinAngle / 360.0);
                        _spinTires[3] = Math.cos(Math.PI * tireSpinAngle / 360.0);
                        // The front wheels get steering times spin; the rear wheels get spin
                        // alone.
                        Quaternion.multiplyQQ(_spinAndDrift,0,_drift,0,_spinTires,0);

                        actors[i].setBoneRotation("wheel_front_left", _spinAndDrift);
                        actors[i].setBoneRotation("wheel_front_right", _spinAndDrift);
                        actors[i].setBoneRotation("wheel_back_left", _spinTires);
                        actors[i].setBoneRotation("wheel_back_right", _spinTires);

                        // rock the chassis according to acceleration and drift
                        float accelerationRatio = ((speeds[i] - lastSpeeds[i]) / (3.0f * dt));
                        // Speed change per step relative to this car's deceleration or
                        // acceleration; it is 0 when that stat is 0.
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
                        float accelerationRatioSqrt = (float)Math.abs(Math.sqrt(1f - (accelerationRatio * accelerationRatio)));
                        // Pitch comes from acceleration and roll from average drift, with w from
                        // the acceleration ratio; the result is then normalized to a unit
                        // quaternion.
                        _bodyRockQuat[0] = - accelerationRatio * 2.0f - 0.0f;
                        _bodyRockQuat[1] = 0.0;
                        _bodyRockQuat[2] = lastAvgDrift[i] / 10000.0f;
                        _bodyRockQuat[3] = accelerationRatioSqrt;
                        Quaternion.normalize(_bodyRockQuat,0);
                        // Spring model: the kick is added to the angular velocity, a spring term
                        // pulls the chassis toward rest by bodyAngularSpinginess, the velocity
                        // turns the chassis, and the velocity is then damped toward identity by
                        // bodyAngularDampening.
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

        /**
         * One fixed simulation step: boost stats, both cars' movement, the race clock, finish
         * detection, posing the actors until the post-race time runs out, and then the race-end
         * event.
         */
        public void updateSimulation(float dt) {
                float posdiff = (racePositions[1] - racePositions[0]);

                // Stats are updated before movement so this step's speed uses the current boosts.
                updateRaceStats(dt, 1, posdiff);
                updateRaceStats(dt, 0, -posdiff);
                // right here to advance the simulation before even updating the game state.
                advanceSimulationForUser(1, simulationSpeedFactor, dt);
                advanceSimulationForUser(0, simulationSpeedFactor, dt);

                // The clock advances by the scaled step, as the cars do.
                accumulatedRaceTime += simulationSpeedFactor * dt;

                // spin the tires
                tireSpinAngle += 5.0f * dt;

                // record the ghost's finish time once it crosses the line
                if (segments[0] >= raceLine.finishSegment && finished[0] == false) {
                        // The ghost wins only if it finishes while the player has not; once it is
                        // done, its desired transparency drops to 0.
                        finished[0] = true;
                        finishTime[0] = getTime();
                        winner[0] = !finished[1];

                        // fade the ghost out once it has finished.
                        fadeGhost(0, 0f);
                }

                if (segments[1] >= raceLine.finishSegment && finished[1] == false) {
                        finished[1] = true;
                        finishTime[1] = getTime();
                        // The player wins if the ghost has not finished or if the player's time is
                        // no later; ties go to the player.
                        winner[1] = (!finished[0] || (finishTime[1] <= finishTime[0]));
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                        bus.post(new PlayerFinishedRaceEvent(finishTime[1], winner[1]));
                                }
                        });
                }

                if (finished[1]) {
                        // The cars keep animating for postRaceTime milliseconds after the player
                        // finishes.
                        postRaceTime -= dt;
                }

                // Keep updating the cars until the post-race time has run out.
                boolean allFinished = (postRaceTime <= 0f);
                // Actors are posed only while the post-race time lasts.
                if (!allFinished) {
                        updateActor(1, dt);
                        updateActor(0, dt);
                } else {
                        // If the ghost hasn't finished, run its simulation to the finish line.
                        if (!finished[0]) {
                                // If the post-race time ends before the ghost finishes, the ghost
                                // is simulated at normal speed, without being drawn, until it
                                // reaches the finish segment, so it gets a finish time.
                                while (segments[0] < raceLine.finishSegment) {
                                        setSimulationSpeed(1f);
                                        advanceSimulationForUser(0, 1f, dt);
                                        accumulatedRaceTime += simulationSpeedFactor * dt;
                                }
                                finished[0] = true;
                                finishTime[0] = getTime();
                        }
                        // Ends the race; RaceFinishedEvent carries both finish times and the
                        // player's action list. With simulationStarted now false, update stops
                        // calling updateSimulation.
                        simulationStarted = false;
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                        bus.post(new RaceFinishedEvent(finishTime[1], finishTime[0], userActions));
                                }
                        });
                }

                // Engine RPM is computed and sent to audio on the handler's thread until the
                // player finishes.
                if(!finished[1]) {
                        handler.post(new Runnable() {
                                @Override public void run() {
                                        updateRPM(); // update rpm of the engine on the handler's thread.
                                        audioHelper.updateRpm(rpmFinal);
                                }
                        });
                }
        }

        /**
         * Pre-race engine rumble: the player's chassis bone jitters by random offsets from 0 up to
         * 0.125 on each axis.
         */
        public void updatePreRaceAnimation(float dt) {
                float maxChassisRumbleDisplacement = 0.125f;
                actors[1].setBoneTranslate("chasis",
                        random.nextFloat() * maxChassisRumbleDisplacement,
                        random.nextFloat() * maxChassisRumbleDisplacement,
                        random.nextFloat() * maxChassisRumbleDisplacement);
        }

        public void updateDriftSigns(float dt) {
                float maxZRange = 5f;
                // The phase grows 0.005 per millisecond, a bob period of about 1257 ms.
                driftBobPhase+=0.005f*dt;
                // Only the sign belonging to the next marker to fire bobs, by up to 5 units.
                if(nextShatterPoint<driftEntryExitSigns.size()) {
                        driftEntryExitSigns.get(nextShatterPoint).setBoneTranslate("root", 0f, maxZRange * (float) Math.cos(driftBobPhase), 0);
                }
        }

        /**
         * Per-step effects for the player: glow color blend, the next trigger marker, smoke, pad
         * flashes and lightning.
         */
        public void updateSpecialEffects(float dt) {
                /* Update player car glow color. */
                if (playerCarTimeToTargetGlow > 0) {
                        // Moves dt / remaining of the way to the target: 33 ms with 330 ms left
                        // covers 10%, and the last step, when no more than dt remains, lands on
                        // the target.
                        float b = Math.min(1f, dt/playerCarTimeToTargetGlow);
                        playerCarTimeToTargetGlow = Math.max(0f, playerCarTimeToTargetGlow - dt);
                        for (int i = 0; i < 3; i++) {
                                playerCarGlowColor[i] = (1f - b) * playerCarGlowColor[i] + playerCarTargetGlowColor[i] * b;
                        }
                } else {
                        for (int i = 0; i < 3; i++) playerCarGlowColor[i] = playerCarTargetGlowColor[i];
                }
                playerCar.getComponent("body").setUniform("uGlowColor", UniformValue.tempInstance(playerCarGlowColor[0], playerCarGlowColor[1], playerCarGlowColor[2], 1.0f));
                // Cars with split body components also get the glow on those three components.
                if (playerCar.getComponent("body_left") != null && playerCar.getComponent("body_right") != null && playerCar.getComponent("body_top") != null) {
                        playerCar.getComponent("body_top").setUniform("uGlowColor", UniformValue.tempInstance(playerCarGlowColor[0], playerCarGlowColor[1], playerCarGlowColor[2], 1.0f));
                        playerCar.getComponent("body_left").setUniform("uGlowColor", UniformValue.tempInstance(playerCarGlowColor[0], playerCarGlowColor[1], playerCarGlowColor[2], 1.0f));
                        playerCar.getComponent("body_right").setUniform("uGlowColor", UniformValue.tempInstance(playerCarGlowColor[0], playerCarGlowColor[1], playerCarGlowColor[2], 1.0f));
                }

                // Only the next marker is tested against the car, by 3D distance to its trigger
                // point.
                if (nextShatterPoint < shatterPoints.size()) {
                        EffectTriggerMarker etm = shatterPoints.get(nextShatterPoint);
                        float diff_x = userCarPosition[0] - etm.x;
                        float diff_y = userCarPosition[1] - etm.y;
                        float diff_z = userCarPosition[2] - etm.z;

                        float distance = (float)Math.sqrt(diff_x * diff_x + diff_y * diff_y + diff_z * diff_z );

                        if (distance < etm.triggerRadius) {
                                // When it fires: glass bursts at the effect point, the marker's
                                // actors are hidden and then shown, the icon is marked hidden, a
                                // flash starts, and the index moves on to the next marker.
                                shatterGlassEmitter.shatter(etm.effectX, etm.effectY, etm.effectZ);
                                for (int i = 0; i < etm.actorsToHide.size(); i++) {
                                        etm.actorsToHide.get(i).hideAllComponents();
                                }

                                for (int i = 0; i < etm.actorsToShow.size(); i++) {
                                        etm.actorsToShow.get(i).showAllComponents();
                                }

                                // mark this drift icon as hidden.
                                driftIconIsHidden.put(nextShatterPoint, true);

                                // A marker index that has a pad flashes that pad and then settles
                                // it to (0, 0, 0.5); past the pads, it flashes finishLineActor and
                                // settles it to black.
                                if (nextShatterPoint < driftPads.size()) {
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

                        // For the first 70 ms the color ramps from black to the flash color, and
                        // for the next 300 ms it blends to the settle color; after 370, the last
                        // color set stays.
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
                        // Effects are added in start order, so all finished ones are at the head.
                        flashEffects.remove(0);
                }

                // Lightning runs only at VERY_HIGH quality or above, and only while time is left.
                if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_HIGH) >= 0 && lightningTimeLeft > 0f && lightningRibbonControllers != null) {
                        lightningTimeLeft -= dt;

                        if (lightningTimeLeft < 0f) {
                                lightningTimeLeft = 0f;
                        }

                        // Every idle bolt restarts at once from the local point (0, 15, 0) toward
                        // a random point on a sphere of radius 80, with a length between 100 and
                        // 200.
                        for (int i = 0; i < NUM_LIGHTNING_BOLTS; i++) {
                                if(!lightningRibbonControllers[i].isActive()) {
                                        // random direction for the bolt
                                        float theta = (float)(random.nextFloat() * Math.PI * 2.0);
                                        float phi = (float)(random.nextFloat() * Math.PI);
                                        float lightning_range = 80f;
                                        // Spherical to Cartesian coordinates: theta around the
                                        // vertical axis, phi measured down from it.
                                        float ex = lightning_range * (float)(Math.sin(phi) * Math.cos(theta));
                                        float ey = lightning_range * (float)(Math.cos(phi));
                                        float ez = lightning_range * (float)(Math.sin(phi) * Math.sin(theta));

                                        float length = 100f + 100f * random.nextFloat();
                                        lightningRibbonControllers[i].start(0f,15f,0f,ex,ey,ez,length, lightningColor[0], lightningColor[1], lightningColor[2]);
                                }
                        }
                }
        }

    /**
     * Lights the player car with its nearest light source as a second light.
     */
    public void updateLighting(float dt) {
        LightSource nearestLight = getNearestLightSource(userCarPosition[0], userCarPosition[2]);
        if (nearestLight != null) {
            _vecToLight[0] = nearestLight.x - userCarPosition[0];
            _vecToLight[1] = nearestLight.y - userCarPosition[2];

            float distance = (float) Math.sqrt(_vecToLight[0] * _vecToLight[0] +
                _vecToLight[1] * _vecToLight[1]);
            // Distance is floored at 1, so a very close light cannot push the attenuation above
            // intensity.
            if (distance < 1) distance = 1;
            // Intensity over distance, capped at 1: intensity 50 at 100 units gives 0.5.
            float attenuation = nearestLight.intensity / distance;
            if (attenuation > 1) attenuation = 1;

            for (int i = 0; i < CAR_LIGHTED_COMPONENTS.length; i++) {
                if (playerCar.getComponent(CAR_LIGHTED_COMPONENTS[i]) != null) {
                    // Direction to the light, with a fixed height of 30.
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
     * Eases the transparency of cars that are marked as ghosts.
     */
    public void updateGhostCar(float dt) {
        Actor actor;
        for (int i = 0; i < _updateGhostCarUserSet.length; i++) {
            int user = _updateGhostCarUserSet[i];
            if (carIsGhost[user]) {
                actor = actors[user];
                // Closes 1% of the gap per step: moving from 0 toward 0.7, the first step reaches
                // 0.007.
                carTransparency[user] = 0.99f * carTransparency[user] +
                    0.01f * carDesiredTransparency[user]; // ease toward the desired transparency

                if (actor != null) {
                    actor.modifyParameters("transparency", UniformValue.tempInstance(carTransparency[user]));
                }
            }
        }
    }

    /**
     * Scales, places and orients the balance wheel and needle above the player car. Each is turned
     * to face the camera, tilted in proportion to its size, then spun by its own position; widths
     * and colors are pushed only when marked dirty.
     */
    public void updateBalanceWheel(float dt) {
        if (balanceWheel == null || balanceWheelNeedle == null) {
            return;
        }

        // Size closes 30% of its gap per step; the positions close half.
        balanceWheelSize = 0.7f * balanceWheelSize + 0.3f * balanceWheelTargetSize;
        balanceWheelCenterPositionSmooth = 0.5f * balanceWheelCenterPositionSmooth + 0.5f * balanceWheelCenterPosition;
        balanceWheelNeedlePositionSmooth = 0.5f * balanceWheelNeedlePositionSmooth + 0.5f * balanceWheelNeedlePosition;

        // The needle zone selects the values of the scaleOffset uniform.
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
        balanceWheel.setTranslate(userCarPosition[0], BALANCE_WHEEL_HEIGHT, userCarPosition[2]);
        balanceWheel.setScale(balanceWheelSize, balanceWheelSize, balanceWheelSize);

        balanceWheelNeedle.setTranslate(userCarPosition[0], BALANCE_WHEEL_NEEDLE_HEIGHT, userCarPosition[2]);
        balanceWheelNeedle.setScale(balanceWheelSize, balanceWheelSize, balanceWheelSize);

        // update the "to camera" quaternion
        float dx = userCarPosition[0] - camera[0];
        // Ground-plane vector from the camera to the car; ux is minus its angle.
        float dy = userCarPosition[2] - camera[2];
        double ux = -Math.atan2(dy, dx);

        // get the ideal configuration for the "needle wheel", including the necessary "sticking out with the camera" quality
        _balanceWheelQuaternionSpin[1] = Math.sin(Math.PI/2 * (0.5 - balanceWheelNeedlePositionSmooth));
        // Spin of π(0.5 - position) about y: position 0 turns +90 degrees, 0.5 none, and 1 turns
        // -90. The components are sin and cos of half that angle.
        _balanceWheelQuaternionSpin[3] = Math.cos(Math.PI/2 * (0.5 - balanceWheelNeedlePositionSmooth));

        // Tilt about x: the full tilt angle times size over max size, halved for the quaternion.
        _balanceWheelQuaternionTilt[0] = Math.sin(BALANCE_WHEEL_TILT_ANGLE * balanceWheelSize / BALANCE_WHEEL_MAX_SIZE / 2.0);
        _balanceWheelQuaternionTilt[3] = Math.cos(BALANCE_WHEEL_TILT_ANGLE * balanceWheelSize / BALANCE_WHEEL_MAX_SIZE / 2.0);

        // Yaw of 3π/2 + ux about y, which turns the wheel toward the camera.
        _balanceWheelQuaternionToCamera[1] = Math.sin((3.0 * Math.PI/2 + ux) / 2);
        _balanceWheelQuaternionToCamera[3] = Math.cos((3.0 * Math.PI/2 + ux) / 2);

        // Face the camera first, then tilt; this shared orientation is reused for the wheel below.
        Quaternion.multiplyQQ(_balanceWheelOrientationQuat, 0, _balanceWheelQuaternionToCamera, 0, _balanceWheelQuaternionTilt, 0);
        Quaternion.multiplyQQ(_balanceWheelFinalQuat, 0, _balanceWheelOrientationQuat, 0, _balanceWheelQuaternionSpin, 0);

        // The needle adds its own spin on top of it.
        balanceWheelNeedle.setBoneRotation("root", _balanceWheelFinalQuat);

        // get the ideal configuration for the center wheel, including the necessary "sticking out with the camera" quality
        _balanceWheelQuaternionSpin[1] = Math.sin(Math.PI/2 * (0.5 - balanceWheelCenterPositionSmooth));
        _balanceWheelQuaternionSpin[3] = Math.cos(Math.PI/2 * (0.5 - balanceWheelCenterPositionSmooth));

        // The wheel uses the same orientation, with the spin from its center position.
        Quaternion.multiplyQQ(_balanceWheelFinalQuat, 0, _balanceWheelOrientationQuat, 0, _balanceWheelQuaternionSpin, 0);

        balanceWheel.setBoneRotation("root", _balanceWheelFinalQuat);

        // Band widths and colors are pushed only after a change.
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
     * Difference in distance from the start, ghost minus player, so it is positive when the
     * opponent is ahead. Each car sums the lengths of its completed segments plus its position
     * inside the current one.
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

    /**
     * Runs the simulation in fixed steps of GraphicsSettings.getFrameTime(), then does the
     * per-frame work. Example: a frame time of 16 with dt 40 runs two steps and carries 8 over to
     * the next call.
     */
    @Override
    public void update(float dt) {
        if (!isUpdating) {
            return;
        }

        accumulatedDT += dt;

        float frameTime = GraphicsSettings.getFrameTime();
        while (accumulatedDT > frameTime) {
            accumulatedDT -= frameTime;

            // The simulation gets the unscaled step and applies simulationSpeedFactor itself; the
            // camera and effects get the scaled step.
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
            // The balance wheel animates in real time, even in slow motion.
            updateBalanceWheel(frameTime);
        }

        // Sorted at most once per call, however many steps set the flag.
        if (componentsSortOrderDirtyFlag) {
            Collections.sort(components, componentSorter);
            componentsSortOrderDirtyFlag = false;
        }

        // Per-frame work outside the fixed steps: prop visibility, post effects and matrices.
        updatePropVisibility();
        updateScreenEffects(simulationSpeedFactor * dt);
        // The sky shader gets the inverse of projection times view.
        Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.invertM(inverseProjectionMatrix, 0, viewProjectionMatrix, 0);

        if (skyShader != null) {
            skyShader.setUniform("inverseViewProjection", UniformValue.tempInstance(inverseProjectionMatrix));
            skyShader.setUniform("uEye", UniformValue.tempInstance(camera));
        }

        // The base scene update runs with scaled time.
        super.update(simulationSpeedFactor * dt);

        // Particle and ribbon buffers are sent after all effects have been updated for this frame.
        ParticleSystemActor.transferBufferData();
        RibbonTrailActor.transferBufferData();
    }

    /**
     * Updates an existing uniform in place, or adds a new one.
     */
    private void setUniform(String uniformName, UniformValue value) {
        if (this.uniforms.containsKey(uniformName)) {
            this.uniforms.get(uniformName).setValue(value);
        } else {
            this.uniforms.put(uniformName, value);
        }
    }

    @Override
    public SimpleArrayMap<String, UniformValue> getUniforms() {
        // carDistance is measured from currentCameraPosition, the camera this class computes.
        if (userCarPosition != null && currentCameraPosition != null) {
            float sum = 0;
            for (int i = 0; i < 3; i++) {
                sum += (userCarPosition[i] - currentCameraPosition[i]) * (userCarPosition[i] - currentCameraPosition[i]);
            }

            float distance = (float) Math.sqrt(sum);

            uniforms.get("carDistance").set(distance);
            uniforms.get("carPosition").set(userCarPosition[0], userCarPosition[1], userCarPosition[2]);
        }

        return this.uniforms;
    }

    /**
     * Look-ahead distance used by updateRaceCameraData.
     */
    public void setCameraTargetSettings(float cameraLookAheadDistance, float cameraTargetRubberBanding) {
        this.cameraLookAheadDistance = cameraLookAheadDistance;
        this.cameraTargetRubberBanding = cameraTargetRubberBanding;
    }

    /**
     * Base camera distance and height; the three-argument form also sets how fast the camera angle
     * follows.
     */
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

    /**
     * Bursts glass at the player car's position.
     */
    public void shatterGlass() {
        if (shatterGlassEmitter != null) {
            shatterGlassEmitter.shatter(userCarPosition[0], userCarPosition[1], userCarPosition[2]);
        }
    }

    /**
     * Sets the blur at once, with no easing; setTargetZoomBlur eases toward its value instead.
     */
    public void setZoomBlur(float zoomIntensity) {
        zoomBlurPostProcess.fullscreenShaderQuad.setUniform("uIntensity", UniformValue.tempInstance(zoomIntensity));
        this.zoomBlurIntensity = zoomIntensity;
        this.zoomBlurTargetIntensity = zoomIntensity;
    }

    public void setTargetZoomBlur(float zoomIntensity) {
        this.zoomBlurTargetIntensity = zoomIntensity;
    }

    /**
     * Takes effect on the next updateScreenEffects.
     */
    public void setSpeedLines(boolean enabled) {
        this.speedLinesEnabled = enabled;
    }

    /**
     * Skid audio is posted only when the state flips, so calling this every step posts nothing
     * while the state stays the same.
     */
    public void setPlayerSmoke(boolean enabled) {
        this.playerSmokeEmitter.setEnabled(enabled);

        if (isSkidAudioEnabled != enabled) {
            if (enabled) {
                handler.post(enableSkidAudio);
            } else {
                handler.post(disableSkidAudio);
            }

            isSkidAudioEnabled = enabled;
        }
    }

    /**
     * Does nothing until a skid marker has been accepted.
     */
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
     * Sets the current and the target color at once, so there is no blend.
     */
    public void setPlayerGlow(float R, float G, float B) {
        playerCarTargetGlowColor[0] = R;
        playerCarTargetGlowColor[1] = G;
        playerCarTargetGlowColor[2] = B;

        playerCarGlowColor[0] = R;
        playerCarGlowColor[1] = G;
        playerCarGlowColor[2] = B;
    }

    /**
     * Blends over the default 500 ms.
     */
    public void setPlayerTargetGlow(float R, float G, float B) {
        setPlayerTargetGlow(R, G, B, 500);
    }

    /**
     * time is in milliseconds; 0 makes the next step snap to the color.
     */
    public void setPlayerTargetGlow(float R, float G, float B, float time) {
        playerCarTimeToTargetGlow = time;
        playerCarTargetGlowColor[0] = R;
        playerCarTargetGlowColor[1] = G;
        playerCarTargetGlowColor[2] = B;
    }

    /**
     * Both the current and the target glow become the car color times factor.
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

    /**
     * Fades every brake light to intensity over 100 ms.
     */
    public void setPlayerBrakeLights(float intensity) {
        for (int i = 0; i < playerBrakeLights.size(); i++) {
            playerBrakeLights.get(i).fade(intensity, 100);
        }
    }

    /**
     * All six ribbons widen to 1 or shrink to 0 over 300 ms.
     */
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

        // The nos sound plays only when the flame is turned on and the car has exhausts.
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
            // Widths animate over 150 ms.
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

    /**
     * Spawns per frame and particle size multiplier for the charge effect.
     */
    public void setPlayerChargingIntensity(int numberOfSpawnsPerFrame, float sizeMultiplier) {
        this.playerChargeEffect.setCurrentSpawnCount(numberOfSpawnsPerFrame);
        this.playerChargeEffect.setSizeMultiplier(sizeMultiplier);
    }

    /**
     * Fades over 300 ms by default; visible fades to 1, otherwise to 0.
     */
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

    /**
     * Visible only at VERY_HIGH quality or above, where the lightning controllers exist.
     */
    public void startLightning(float R, float G, float B, float time) {
        this.lightningTimeLeft = time;
        this.lightningColor[0] = R;
        this.lightningColor[1] = G;
        this.lightningColor[2] = B;
    }

	/**
	 * Places the countdown camera for a stage. Needs playerCar and actors[0]; stage 2 also needs
	 * the race line, since it runs one race camera update.
	 */
	public void setCountdownStage(int stage) {
		countdownStage = stage;
		userCarPosition = playerCar.getTransform().getTranslate();
		float[] opponentCarPosition = this.actors[0].getTransform().getTranslate();
		float[] midpoint = new float[] { (userCarPosition[0] + opponentCarPosition[0]) / 2, (userCarPosition[1] + opponentCarPosition[1]) / 2, (userCarPosition[2] + opponentCarPosition[2]) / 2 };
		// Default drift of -0.1 along z, which the stage cases override; any stage outside -1 to 2
		// keeps it.
		cameraDrift[0] = 0; cameraDrift[1] = 0; cameraDrift[2] = 0;

		cameraDrift[2] = -0.1f;
		countdownCameraTimer = 0;
		
		switch(stage) {
		// Stage -1: the camera is 10 up and 10 back along -z, with no drift.
		case -1: // camera above and behind the player car, without drift
			currentCameraPosition[0] = userCarPosition[0]; currentCameraPosition[1] = userCarPosition[1]+10; currentCameraPosition[2] = userCarPosition[2]-10;
			cameraDrift[2] = 0;
			break;
		case 0: // camera to the side of the player car, drifting along the car's heading
			updateRaceCameraData();
			// Stage 0: cos and sin of the heading give a unit vector. The camera sits 50 along its
			// perpendicular and 40 against it, looking at a point 40 against it at height 5.
			float carRotationRadians = (userCarRotation[1]*(float)Math.PI/180.0f);
			cameraDrift[0] = (float)Math.cos(carRotationRadians);
			cameraDrift[1] = 0;
			cameraDrift[2] = (float)Math.sin(carRotationRadians);

			float distance = 50;
			float behindness = -40;
			currentCameraPosition[0] = userCarPosition[0] + cameraDrift[2]*-distance + cameraDrift[0]*behindness;
			currentCameraPosition[1] = userCarPosition[1] + cameraDrift[1] + 5;
			currentCameraPosition[2] = userCarPosition[2] + cameraDrift[0]*distance + cameraDrift[2]*behindness;
			currentCameraTarget[0] = userCarPosition[0] + cameraDrift[0]*behindness;
			currentCameraTarget[1] = userCarPosition[1] + cameraDrift[1]*behindness + 5;
			currentCameraTarget[2] = userCarPosition[2] + cameraDrift[2]*behindness;
			// The unit vector becomes a drift of 0.05 units per millisecond.
			cameraDrift[0] *= 0.05f; cameraDrift[1] *= 0.05f; cameraDrift[2] *= 0.05f;
			break;
		case 1: // camera close to the player car, turned a quarter further
			updateRaceCameraData();
			carRotationRadians = (userCarRotation[1]*(float)Math.PI/180.0f);
			// Stage 1 turns the vector a further 3π/2 and shoots from 15 out and 10 along it,
			// looking 50 back along it.
			carRotationRadians = (float)(carRotationRadians + Math.PI * 1.5);
			cameraDrift[0] = (float)Math.cos(carRotationRadians);
			cameraDrift[1] = 0;
			cameraDrift[2] = (float)Math.sin(carRotationRadians);

			distance = 15;
			behindness = 10;
			currentCameraPosition[0] = userCarPosition[0] + cameraDrift[2]*-distance + cameraDrift[0]*behindness;
			currentCameraPosition[1] = userCarPosition[1] + cameraDrift[1] + 5;
			currentCameraPosition[2] = userCarPosition[2] + cameraDrift[0]*distance + cameraDrift[2]*behindness;
			currentCameraTarget[0] = userCarPosition[0] + cameraDrift[0]*-50;
			currentCameraTarget[1] = userCarPosition[1] + cameraDrift[1]*-50 + 5;
			currentCameraTarget[2] = userCarPosition[2] + cameraDrift[2]*-50;
			cameraDrift[0] *= 0.05f; cameraDrift[1] *= 0.05f; cameraDrift[2] *= 0.05f;
			break;
		case 2: // go to the normal race camera; cameraDrift holds the race camera position to move towards
			// Stage 2: one race camera update with a 16 ms step computes where the race camera
			// will sit. That position is stored in cameraDrift, and the camera restarts above and
			// behind the car.
			updateRaceCamera(16);
			cameraDrift[0] = currentCameraPosition[0];
			cameraDrift[1] = currentCameraPosition[1];
			cameraDrift[2] = currentCameraPosition[2];
			currentCameraPosition[0] = userCarPosition[0]; currentCameraPosition[1] = userCarPosition[1]+10; currentCameraPosition[2] = userCarPosition[2]-10;
			break;
		}
	}

	/**
	 * Moves the countdown camera on each step.
	 */
	protected void updateCountdownCamera(float dt) {
		userCarPosition = playerCar.getTransform().getTranslate();
		float[] opponentCarPosition = this.actors[0].getTransform().getTranslate();
		float[] diff = new float[] { (userCarPosition[0] + opponentCarPosition[0]) / 2, (userCarPosition[1] + opponentCarPosition[1]) / 2, (userCarPosition[2] + opponentCarPosition[2]) / 2 };
		// Stages below 2 move the camera and its target together by the drift velocity.
		if(countdownStage < 2) {
			currentCameraPosition[0] += cameraDrift[0] * dt;
			currentCameraPosition[1] += cameraDrift[1] * dt;
			currentCameraPosition[2] += cameraDrift[2] * dt;
			currentCameraTarget[0] += cameraDrift[0] * dt;
			currentCameraTarget[1] += cameraDrift[1] * dt;
			currentCameraTarget[2] += cameraDrift[2] * dt;
			super.setLookAt(currentCameraTarget[0], currentCameraTarget[1], currentCameraTarget[2]);
		} else if(countdownStage == 2) {
			updateRaceCameraData();
			diff[0] = cameraDrift[0] - currentCameraPosition[0];
			diff[1] = cameraDrift[1] - currentCameraPosition[1];
			diff[2] = cameraDrift[2] - currentCameraPosition[2];
			currentCameraPosition[0] += diff[0]/10.0f;
			currentCameraPosition[1] += diff[1]/10.0f;
			currentCameraPosition[2] += diff[2]/10.0f;

			// The timer closes 10% of its gap to 1 per step, and camera distance and height scale
			// by 0.1 + 0.9 * timer: 0.19 after one step, reaching full size as the timer nears 1.
			countdownCameraTimer += (1-countdownCameraTimer)*0.1f;
			float countdownLerp = 0.1f + 0.9f*countdownCameraTimer;
			currentCameraPosition[0] = userCarPosition[0] + (float)(cameraDistanceFromCar*countdownLerp * Math.cos(currentCameraAngle)); currentCameraPosition[1] = userCarPosition[1] + cameraHeightFromCar*countdownLerp; currentCameraPosition[2] = userCarPosition[2] + (float)(cameraDistanceFromCar*countdownLerp * Math.sin(currentCameraAngle));
			// Looks at the point mirrored from the camera across the car, at car height.
			super.setLookAt(userCarPosition[0] - (float)(cameraDistanceFromCar * Math.cos(currentCameraAngle)), userCarPosition[1], userCarPosition[2] - (float)(cameraDistanceFromCar * Math.sin(currentCameraAngle)));
		}
		super.setCamera(currentCameraPosition[0], currentCameraPosition[1], currentCameraPosition[2]);		
	}
	
	public void setPreCountdownCamera() {
		setCountdownStage(0); updateCamera(0);
	}
	
	protected void updateCamera(float dt) {
		if(finished[1])	updateFinishedCamera(dt);
		else if(simulationStarted) updateRaceCamera(dt);
		else updateCountdownCamera(dt);

		// calculate camera velocity, for use later in the finished-race camera
		for(int i=0;i<3;i++){
			cameraVelocity[i] = currentCameraPosition[i] - lastCameraPosition[i];
			cameraTargetVelocity[i] = currentCameraTarget[i] - lastCameraTarget[i];
			lastCameraPosition[i] = currentCameraPosition[i]; lastCameraTarget[i] = currentCameraTarget[i];
		}
	}
	
	protected final float[] getPositionAheadOfCar(float amount) {
		float distanceLeft = amount;
		int segmentId = segments[1];
		float inSeg = inSegPosition[1];
		while(distanceLeft > 0) {
			float thisSegLeft = lengths[1][segmentId]-inSeg;
			if(distanceLeft < thisSegLeft) {
				inSeg += distanceLeft;
				break;
			}
			distanceLeft -= thisSegLeft;
			inSeg = 0;
			segmentId++;
			if(segmentId >= lengths[1].length) {
				segmentId = lengths[1].length-1;
				inSeg = lengths[1][segmentId];
				break;
			}
		}

		if(segmentId >= this.splines[1].x.length)
			segmentId = this.splines[1].x.length-1;
		
		float t = inSeg / lengths[1][segmentId];

		this._getPositionAheadOfCarReturnValue[0] = this.splines[1].x[segmentId].getValue(t) * -9;
		this._getPositionAheadOfCarReturnValue[1] = 0;
		this._getPositionAheadOfCarReturnValue[2] = this.splines[1].y[segmentId].getValue(t) * 9;
		return(this._getPositionAheadOfCarReturnValue);
	}

	protected void updateRaceCameraData() {
		userCarPosition = playerCar.getTransform().getTranslate();
		userCarRotation = playerCar.getTransform().getRotate();

		float angleDirectlyBehindCar = -userCarRotation[1] * (float)Math.PI / 180 + (float)(Math.PI * 1.5);

		// adjust the current camera angle
		// maximum rubberbanding angle
		float maxminAngle = 30; // except when the car is drifting
		float hardMaxAngle = 45f;
		if(inDriftSection[1]) {
			maxminAngle = 90;
			hardMaxAngle = 120;
		}

		float maxminRadian = (float)Math.PI * maxminAngle / 180f;
		float hardMaxRadian = (float)Math.PI * hardMaxAngle / 180f;

		float[] desiredCameraTarget = getPositionAheadOfCar(cameraLookAheadDistance);

		// find the ideal angle of the camera
		float desiredCameraAngle = (float)Math.atan2(userCarPosition[2]-desiredCameraTarget[2], userCarPosition[0]-desiredCameraTarget[0]);

		// the angles are compared in degrees
		float behindCarToDesired = angleBetween(57.2957795f*angleDirectlyBehindCar, 57.2957795f*desiredCameraAngle);

		float cameraBanding = cameraAngleRubberBanding;

		// if we've gone beyond the limits of the camera, which depend on whether we are in a drift section, use the max/min angle 
		if(behindCarToDesired > maxminAngle)   desiredCameraAngle = angleDirectlyBehindCar + maxminRadian;
		if(behindCarToDesired < -maxminAngle)  desiredCameraAngle = angleDirectlyBehindCar - maxminRadian;
		float angleDiff = angleBetween(57.2957795f*angleDirectlyBehindCar, currentCameraAngle*57.2957795f);
		float angleDesiredDiff = angleBetween(currentCameraAngle*57.2957795f, 57.2957795f*desiredCameraAngle);

		// move the current camera angle toward the desired camera angle
		currentCameraAngle += angleDesiredDiff*cameraBanding * (float)Math.PI/180f;
		
		if(angleDiff > hardMaxAngle)    currentCameraAngle = angleDirectlyBehindCar + hardMaxRadian;
		if(angleDiff < -hardMaxAngle)   currentCameraAngle = angleDirectlyBehindCar - hardMaxRadian;
	}
	
	protected void updateRaceCamera(float dt)
	{
		float targetAngleOffset = 0, targetDistanceOffset = 0, targetHeightOffset = 0, transitionSpeed = 0.1f, defaultLookAhead = 10, transitionStartDistance = 40, transitionDistance = 40, targetTransition = 1;
		
		float driftPercent = Math.min(Math.abs(this.lastAvgDrift[1]) / 30.0f, 1);

		updateRaceCameraData();

		float[] desiredCameraTarget = getPositionAheadOfCar(defaultLookAhead);

		// take a look at the current action
		for(int i=0;i<this.raceLine.actions.length;i++)
		{
						
			for(int j=0;j<this.raceLine.actions[i].length;j++) {
				if((		(segments[1] >= raceLine.actions[i][j].start) &&
							(segments[1] <= raceLine.actions[i][j].finish) ) ) {

					if(this.raceLine.actions[i][j].type == 0) {
						float length = this.lengths[1][segments[1]] - inSegPosition[1];
						float traversedLength = inSegPosition[1];
						
						float actionLength = 0;
						for(int k=this.raceLine.actions[i][j].start; k<=this.raceLine.actions[i][j].finish;k++)  {
							if(k > segments[1]) length += this.lengths[1][k];
							if(k < segments[1]) traversedLength += this.lengths[1][k];
							actionLength += this.lengths[1][k];
						}
						
						float t = traversedLength / actionLength;

						float f = 4*((t-0.5f)*(t-0.5f));

						float lower = 0.5f;
						float upper = 0.8f;
						t = Math.min(1f,Math.max(0f,(t-lower)/(upper-lower)));
						// smoothstep of the clamped progress through the action
						float transitionPercent = 3*(t*t) - 2*(t*t*t);
						targetTransition = transitionPercent;

						float positionAheadOfCar = length*t + (1-t)*defaultLookAhead;
						desiredCameraTarget = getPositionAheadOfCar(positionAheadOfCar);
					}

					else if(this.raceLine.actions[i][j].type == 1 && this.inStraightSection[1]) {
						float length = this.lengths[1][segments[1]] - inSegPosition[1];
						for(int k=segments[1]+1; k<=this.raceLine.actions[i][j].finish;k++) length += this.lengths[1][k];
						
						targetTransition = 0;
						if (length < transitionStartDistance)
						{
							float transitionPercent = Math.min((transitionStartDistance-length)/transitionDistance,1.0f);
							targetTransition = transitionPercent;
							targetDistanceOffset += -this.cameraDistanceFromCar/4 * transitionPercent;
						}
					}
				}
			}
		}

		// adjust height on boost
		targetHeightOffset += cameraStraightBoostHeightOffset;

		// for straights, adjust the height
		if(inStraightSection[1])
			targetHeightOffset += -this.cameraDistanceFromCar/10.0f;

		// zoom out on drifts
		if(this.inDriftSection[1])
			targetDistanceOffset += 10.0f*(2+targetTransition);

		// adjust offsets based on drift
		float direction = 0;
		if(lastAvgDrift[1] != 0)
			direction = lastAvgDrift[1]/Math.abs(this.lastAvgDrift[1]);

		targetDistanceOffset += -this.cameraDistanceFromCar/5 * driftPercent;
		targetHeightOffset += -this.cameraHeightFromCar/3 * driftPercent;
		targetAngleOffset += (float)((5+10*(1-targetTransition))*(Math.PI/180.0f) * -direction * Math.sin(driftPercent * Math.PI / 2.0));

		float diff = targetDistanceOffset - this.cameraDistanceOffset;
		this.cameraDistanceOffset += diff*transitionSpeed*33.0f/dt;

		diff = targetHeightOffset - this.cameraHeightOffset;
		this.cameraHeightOffset += diff*transitionSpeed*33.0f/dt;

		diff = targetAngleOffset - this.cameraAngleOffset;
		this.cameraAngleOffset += diff*transitionSpeed*33.0f/dt;

		// decay straight boost
		this.cameraStraightBoostHeightOffset += -this.cameraStraightBoostHeightOffset*0.01f*33.0f/dt;

		// convert the distance offsets into a position
		float distance = this.cameraDistanceFromCar + this.cameraDistanceOffset;
		float height = this.cameraHeightFromCar + this.cameraHeightOffset;

		float angle = currentCameraAngle + cameraAngleOffset;
		
		// now update the current camera position, based on the distance offset

		currentCameraPosition[0] = userCarPosition[0] + (float)(distance * Math.cos(angle));
		currentCameraPosition[1] = userCarPosition[1] + height;
		currentCameraPosition[2] = userCarPosition[2] + (float)(distance * Math.sin(angle));

		currentCameraTarget[0] = userCarPosition[0] - (float)(distance * Math.cos(angle));
		currentCameraTarget[1] = (float)(0);
		currentCameraTarget[2] = userCarPosition[2] - (float)(distance * Math.sin(angle));

		if(this.inStraightSection[1])
			driftPercent = 1;
		
		float combined = (driftPercent*targetTransition);
		currentCameraTarget[0] = (1-combined)*currentCameraTarget[0] + (combined)*desiredCameraTarget[0];
		currentCameraTarget[2] = (1-combined)*currentCameraTarget[2] + (combined)*desiredCameraTarget[2];

		super.setLookAt(currentCameraTarget[0], currentCameraTarget[1], currentCameraTarget[2]);
		super.setCamera(currentCameraPosition[0], currentCameraPosition[1], currentCameraPosition[2]);
	}

	protected void updateFinishedCamera(float dt) {
		for(int i=0;i<3;i++){
			currentCameraPosition[i] += cameraVelocity[i]*0.95f;
			currentCameraTarget[i] += cameraTargetVelocity[i]*0.95f;
		}
		
		super.setLookAt(currentCameraTarget[0], currentCameraTarget[1], currentCameraTarget[2]);
		super.setCamera(currentCameraPosition[0], currentCameraPosition[1], currentCameraPosition[2]);
	}
	
	protected void updateScreenEffects(float dt) {
		
		if(speedLinesPostProcess != null) {
			speedLinesPostProcess.setEnabled(speedLinesEnabled);
			
			if(speedLinesEnabled) {
				speedLinesPostProcess.fullscreenShaderQuad.setUniform("uNumSpikes", UniformValue.tempInstance(10+10*random.nextFloat()));
			} else {
				speedLinesPostProcess.fullscreenShaderQuad.setUniform("uNumSpikes", UniformValue.tempInstance(0.0f));
			}
		}
		
		if(zoomBlurPostProcess != null) {
			zoomBlurIntensity = 0.85f*zoomBlurIntensity + 0.15f*zoomBlurTargetIntensity;
			zoomBlurPostProcess.fullscreenShaderQuad.setUniform("uIntensity", UniformValue.tempInstance(zoomBlurIntensity));
			zoomBlurPostProcess.setEnabled(zoomBlurIntensity > 0.1f);
		}
	}
	
	/**
	 * Marks that an AI action is used, with the given quality.
	 * @param quality Desired action quality.
	 */
	public void useAiAction(float quality) {
		aiAction = true;
		aiActionQuality = quality;
	}
	
	/**
	 * Make a car a ghost-car.
	 * @param user Index of the car.
	 */
	public void turnToGhost(int user) {
		Actor actor = actors[user];
		if(actor != null) {
			carIsGhost[user] = true;
			carTransparency[user] = 0.0f; carDesiredTransparency[user] = 0.0f;
			actor.modifyParameters("transparency", UniformValue.tempInstance(carTransparency[user]));
			
			// hide the components listed for ghost cars
			for(int i=0;i<GHOST_CAR_HIDDEN_COMPONENTS.length;i++) {
				actor.hideComponent(GHOST_CAR_HIDDEN_COMPONENTS[i]);
			}
			actor.setRenderPriority(-3);
			actor.setAllSolidity(false);
			
			Collections.sort(components, componentSorter);
			componentsSortOrderDirtyFlag = true;
		}
	}
	
	/**
	 * Set the transparency a car should move towards.
	 * @param user Index of the car.
	 * @param transparency Desired level of transparency.
	 */
	public void fadeGhost(int user, float transparency) {
		carDesiredTransparency[user] = transparency;
	}
	
	/**
	 * Has the player passed the end of the current action's exit zone?
	 * @return True if the player is beyond the exit zone of the current action.
	 */
	public boolean pastEndActionZone() {
		return pastEndActionZone(currentActionIndex);
	}
	
	public boolean pastEndActionZone(int i) {
		float playerPosition = this.racePositions[1];

		RaceLine.Action[] actions = this.raceLine.actions[i];
		float exitZoneStartPosition = this.raceLine.distanceFromStart[actions[actions.length-1].finish];
		return playerPosition > exitZoneStartPosition+calculateEntryExitZoneSize()+2;
	}

	/**
	 * Is the player within the exit zone of the current action?
	 * @return True if the player is within the zone around the end of the current action.
	 */
	public boolean inPrepareEndActionZone() {
		return inPrepareEndActionZone(currentActionIndex);
	}
	
	public boolean inPrepareEndActionZone(int i) {
		float playerPosition = this.racePositions[1];
		
		RaceLine.Action[] actions = this.raceLine.actions[i];
		float exitZoneStartPosition = this.raceLine.distanceFromStart[actions[actions.length-1].finish];
		return (playerPosition >= exitZoneStartPosition-calculateEntryExitZoneSize()) && (playerPosition <= exitZoneStartPosition+calculateEntryExitZoneSize());
	}

	/**
	 * Has the player passed the start of an action's requirements?
	 * @return True if the player has passed the entry zone of the current action.
	 */
	public boolean pastStartActionZone() {
		return pastStartActionZone(currentActionIndex);
	}

	public boolean pastStartActionZone(int i) {
		float playerPosition = this.racePositions[1];
		
		RaceLine.Action[] actions = this.raceLine.actions[i];
		float startActionZonePosition = this.raceLine.distanceFromStart[actions[0].start];
		return playerPosition >= startActionZonePosition+calculateEntryExitZoneSize();
	}
	
	public float getTimingQuality() {
		return (entryTimingQuality != 0 && exitTimingQuality != 0) ? Math.abs(entryTimingQuality)*0.5f + Math.abs(exitTimingQuality)*0.5f : 0;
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
            entryTimingQuality = 0.2f + (0.5f - Math.abs(entryAccuracy - 0.5f)) * 1.5555f;
            int actionColor = raceLine.actions[currentActionIndex][0].start;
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

        cameraStraightBoostHeightOffset = (-cameraHeightFromCar / 3f) * (Math.abs(exitTimingQuality) > 0 ? 1 : 0);

        if (feedback == ActionFeedback.MISSED_EXIT) {
            activateBoost(1, BoostEvent.STRAIGHT_EXIT, Math.abs(exitTimingQuality), 0, feedback);
        } else if (exitTimingQuality != 0) {
            activateBoost(1, BoostEvent.STRAIGHT_BOOST, Math.abs(exitTimingQuality), 0, feedback);
        }

        userActions.add(new ActionRecord(racePositions[1], "FinishStraight", Math.abs(exitTimingQuality), 0));
        return feedback;
    }

    public void updateArrows(float newQuality) {
        float[] newColor = getQualityColor(Math.abs(entryTimingQuality), newQuality);
        int actionColor = raceLine.actions[currentActionIndex][0].start;
        driftArrows.get(actionColor).setColor(newColor);
    }

    public void resetArrows() {
        int actionColor = raceLine.actions[currentActionIndex][0].start;
        driftArrows.get(actionColor).setColor(DriftArrowActor.DEFAULT_COLOR);
    }

    protected float calculateEntryExitZoneSize() {
        float bestThrottle = requiredStats[1].throttle;

        float throttleStat = driverStats[1].throttle;
        float throttleRatio = normalizeDriverStat(throttleStat, bestThrottle);

        float zoneSize = (0.5f + (0.5f * throttleRatio)) * 15f;

        return zoneSize;
    }

    protected float normalizeDriverStat(float stat, float max) {
        float ratio;

        ratio = stat / max;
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

        if (inActionQuality == -1) {
            actionQuality = entryQuality * 0.85f;
        } else {
            int last = raceLine.actions[currentActionIndex][raceLine.actions[currentActionIndex].length - 1].finish;
            int first = raceLine.actions[currentActionIndex][0].start;
            int segmentLength = last - first;
            int driftLength = segmentLength / 8;
            float quality = Math.min(1f, (float)(getPlayerSegment() - first) / driftLength);
            float insertionPercent = quality * 0.7f;
            actionQuality = (0.85f - insertionPercent) * entryQuality + insertionPercent * inActionQuality;
        }

        Integer interpolatedColor;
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
            balanceWheelTargetSize = BALANCE_WHEEL_MAX_SIZE;
        } else {
            balanceWheelTargetSize = BALANCE_WHEEL_MIN_SIZE;
        }
    }

    public void setBalanceWheelSizes(float safeSize, float warnSize) {
        balanceWheelSafeSize = safeSize;
        balanceWheelWarnSize = warnSize;
        balanceWheelDirtyFlag = true;
    }

    public void setBalanceWheelColors(float[] safe, float[] warn, float[] bad) {
        for (int i = 0; i < 3; i++) {
            balanceWheelSafeColor[i] = safe[i];
            balanceWheelWarningColor[i] = warn[i];
            balanceWheelBadColor[i] = bad[i];
        }
        balanceWheelDirtyFlag = true;
    }
}
