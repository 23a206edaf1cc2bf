package ata.stingray.core.scenes;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import ata.stingray.core.StatsSimulator;
import ata.stingray.core.race.v2.ActionRecord;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.race.v2.boost.Boost;
import ata.stingray.core.resources.CarRequiredStats;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.RaceStats;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.FullscreenShaderQuad;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.Quaternion;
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
import ata.stingray.stargazer.objects.RibbonTrailActor;
import ata.stingray.stargazer.objects.Scene;
import ata.stingray.stargazer.objects.Shader;
import ata.stingray.stargazer.objects.SkidTrailActor;
import ata.stingray.stargazer.objects.SmokeParticleEmitter;
import ata.stingray.stargazer.objects.Texture;
import ata.stingray.stargazer.objects.TrailActor;
import ata.stingray.stargazer.objects.WindRibbonController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RaceScene extends Scene {
    public static final String TAG = RaceScene.class.getCanonicalName();

    public static final String[] CAR_BRAKELIGHT_COMPONENTS = new String[] {
            "lights",
    };

    public static final String[] CAR_SKID_MARK_COMPONENTS = new String[] {
            "wheel_fl",
            "wheel_bl",
            "wheel_fr",
            "wheel_br",
    };
    private double accumulatedRaceTime;
    private Actor guideline;

    protected float[] glowProjectionMatrix = new float[16];
    /** Far clipping plane distance. */
    protected float farClipPlane = 2048.0f;
    /** Multiplied by farClipPlane, gives the clipping plane distance for glow scenes. */
    protected float glowFarClipPlaneRatio = 0.75f;
    /** Near clipping plane distance. */
    protected float nearClipPlane = 8.0f;
    /** Scale factor on projection matrix. */
    protected float fishEye = 0.5f;
    /** How much to translate background expressed as a fraction of screen height. */
    protected float backgroundYOffset = 0.08f;
    /** How much to tile in the y direction for the background texture. */
    protected float backgroundYTile = 4.0f;
    protected float backgroundXTile = 6.0f;
    private String cityTexture = "city_textures/city_matte.png";
    private String cityTextureForeground = null;

    private Actor finishLineActor;
    public final String[] EXHAUST_BONE_NAMES;
    public final String[] BRAKE_LIGHT_BONE_NAMES;

    /**
     * Indexed by drivetrain type; each entry lists the components that emit wheel smoke.
     */
    public final String[][] CAR_WHEEL_SMOKE_COMPONENTS;

    protected class ActorLocation {
        Actor actor;
        float x;
        float y;

        public ActorLocation(Actor actor, float x, float y) {
            this.actor = actor;
            this.x = x;
            this.y = y;
        }
    }

    protected class BatchActorLocation {
        Actor actor;
        float x;
        float y;
        Float endX;
        Float endY;
        float opacity;
        boolean visible;

        public BatchActorLocation(Actor actor, float x, float y, Float endX, Float endY, boolean visible) {
            this.actor = actor;
            this.x = x;
            this.y = y;
            this.endX = endX;
            this.endY = endY;
            this.visible = visible;
            // Opacity starts at 1 for visible actors and 0 for hidden ones, so only hidden ones
            // fade in.
            if (this.visible) {
                opacity = 1.0f;
            } else {
                opacity = 0.0f;
            }
        }
    }

    protected class LightSource {
        float x;
        float y;
        float intensity;
        /**
         * The constructor copies the first three entries of the given color, which must hold at
         * least three.
         */
        float[] color = {1,1,1};

        public LightSource(float x, float y, float intensity, float[] color) {
            this.x = x;
            this.y = y;
            this.intensity = intensity;
            for(int i = 0 ; i < 3 ; i++)
                this.color[i] = color[i];
        }
    }

    private Actor[] actors;
    private TrailActor[] trailActors;
    private Driver.Stats[] driverStats;
    private RaceStats[] baseRaceStats;
    private CarRequiredStats[] requiredStats;
    private CarStats[] carStats;
    private LinkedList<ActionRecord> actionHistory;

    private float[][] carPosition;
    private int[] cornerId;
    private RaceLine.Path[] paths;

    private double[][] bodyAngularVelocity;

    private List<Boost>[] userBoosts;

    // Render effects
    private PostProcessEffect zoomBlurPostProcess;
    private PostProcessEffect speedLinesPostProcess;
    private Shader carGlowShader;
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
    private float[] playerCarColor;
    protected LightningRibbonController[] lightningRibbonControllers;

    // Light sources
    private ArrayList<RaceScene.LightSource> lightSources;

    // Background sky image and tiling
    FullscreenShaderQuad skyShader;
    private Texture skyTexture;
    private Texture skyForegroundTexture;

    // Actor batches
    Actor raceTrack;
    ArrayList<RaceScene.ActorLocation> buildings;
    ArrayList<RaceScene.ActorLocation> props;
    ArrayList<RaceScene.BatchActorLocation> batchActorLocations;
    ArrayList<Actor> cars;
    Actor playerCar;
    private float[] viewAxis;
    /**
     * Index of the last batched actor hidden; updatePropVisibility starts its scan here.
     */
    private int _lastHiddenPropIndex;

    private boolean simulationStarted;
    private double[] _bodyRockQuat;
    boolean componentsSortOrderDirtyFlag;
    private StatsSimulator statsSimulator;
    @Override
    protected void updateProjectionMatrix(int width, int height)
    {
        // Runs only on the first call, while lastWidth or lastHeight is null, or when the size
        // changes. The sky and post-process effects below are rebuilt only at those times.
        if(lastWidth == null || lastHeight == null || width != lastWidth || height != lastHeight) {
            lastHeight = height;
            lastWidth = width;

            // Only the shorter side is narrowed. At 1920x1080 the aspect is about 1.78 and h_mult
            // is 0.5625, giving near-plane half-extents of 0.5*8*1 = 4 and 0.5*8*0.5625 = 2.25.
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
            // Same frustum as the main view but with a shorter far plane: 0.75 * 2048 = 1536.
            Matrix.frustumM(glowProjectionMatrix, 0, -horClipPlane, horClipPlane, -vertClipPlane, vertClipPlane, nearClipPlane, glowFarClipPlaneRatio * farClipPlane);
            
            FullscreenShaderQuad avatarFaces = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenCloseUp.fsh"));
            avatarFaces.setUniform("player1Slide", UniformValue.tempInstance(0.0f));
            avatarFaces.setUniform("player2Slide", UniformValue.tempInstance(0.0f));
            // This uniform is height over width, the inverse of the aspect computed above.
            avatarFaces.setUniform("aspectRatio", UniformValue.tempInstance((float)height/(float)width));

            skyShader = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/sky.vsh", "shaders/sky.fsh"));
            skyShader.setUniform("uYTile", UniformValue.tempInstance(backgroundYTile));
            skyShader.setUniform("uYOffset", UniformValue.tempInstance(backgroundYOffset));
            skyShader.setUniform("uXTile", UniformValue.tempInstance(backgroundXTile));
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

                skyShader.setTexture(0, skyTexture);
            } catch(AssetLoadException e) {
                Log.wtf(TAG, "Could not load sky textures", e);
            }
            addBackgroundEffect(skyShader);

            FullscreenShaderQuad zoomBlur = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenZoomBlur.fsh"));
            // Starts at zero intensity, so there is no blur until the uniform is changed.
            zoomBlur.setUniform("uCenter", UniformValue.tempInstance(0.5f, 0.7f));
            zoomBlur.setUniform("uIntensity", UniformValue.tempInstance(0.0f));
            zoomBlurPostProcess = addPostProcessEffect(zoomBlur);
            
            FullscreenShaderQuad speedLines = new FullscreenShaderQuad(ShaderManager.getInstance().loadShader("shaders/Fullscreen.vsh", "shaders/FullscreenSpeedLine.fsh"));
            // Speed lines start fully transparent.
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
        // Keeps the glow matrix in step with the given size; nothing is recomputed if the size is
        // unchanged.
        updateProjectionMatrix(renderWidth, renderHeight);
        return glowProjectionMatrix;
    }

    /**
     * The race camera and lighting are not driven through these setters; calls are ignored.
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

    public void specifyFinishLineActor(Actor finishLineActor) {
        this.finishLineActor = finishLineActor;
    }

    public void setRaceTrack(Actor raceTrack) {
        this.addActor(raceTrack);
        this.raceTrack = raceTrack;
    }
    
    public void addBuilding(Actor buildingActor, float x, float y) {
        this.addActor(buildingActor);
        buildings.add(new ActorLocation(buildingActor, x, y));
    }
    
    public void addProp(Actor propActor, float x, float y) {
        this.addActor(propActor);
        
        props.add(new ActorLocation(propActor, x, y));
    }

    public void addBatchedActor(Actor actor, float x, float y, Float endX, Float endY) {
        addBatchedActor(actor, x, y, endX, endY, false);
    }
    
    /**
     * Hidden actors are shown later by updatePropVisibility once the camera comes within 128 units
     * of their start point.
     */
    public void addBatchedActor(Actor actor, float x, float y, Float endX, Float endY, boolean visible) {
        this.addActor(actor);
        if (!visible) {
            actor.hideAllComponents();
        }
        batchActorLocations.add(new BatchActorLocation(actor, x, y, endX, endY, visible));
    }
    
    public void addCar(Actor car) {
        this.addActor(car);
        cars.add(car);
        // The body and all four wheel components must exist on every car added.
        car.getComponent("body").setUniform("decalTransparency", new UniformValue(0.0f));
        car.getComponent("wheel_fl").setUniform("decalTransparency", new UniformValue(0.0f));
        car.getComponent("wheel_bl").setUniform("decalTransparency", new UniformValue(0.0f));
        car.getComponent("wheel_fr").setUniform("decalTransparency", new UniformValue(0.0f));
        car.getComponent("wheel_br").setUniform("decalTransparency", new UniformValue(0.0f));
    }
    
    public void addLightSource(float x, float y, float intensity, float[] color) {
        lightSources.add(new LightSource(x, y, intensity, color));
    }
    
    /**
     * Only sources closer than 10000 units count. Returns null when the list is empty or none is
     * that close.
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
     * Replaces any previous player car. carGlowShader, the smoke emitter, the wind ribbons, the
     * charge effect and the lightning controllers must exist before this is called.
     */
    public void setPlayerCar(Actor car, float[] rgb, int drivetrainType) {
        if (null != playerCar) {
            removeActor(playerCar);
        }

        addActor(car);
        playerCar = car;
        playerCar.getComponent("body").setGlowShader(carGlowShader);
        playerCar.getComponent("body").setUniform("uGlowColor", UniformValue.tempInstance(0, 0, 0, 1.0f));

        for (int i = 0; i < CAR_BRAKELIGHT_COMPONENTS.length; i++) {
            if (playerCar.getComponent(CAR_BRAKELIGHT_COMPONENTS[i]) != null) {
                playerCar.getComponent(CAR_BRAKELIGHT_COMPONENTS[i]).setGlowShader(carGlowShader);
                playerCar.getComponent(CAR_BRAKELIGHT_COMPONENTS[i]).setUniform("uGlowColor", UniformValue.tempInstance(0, 0, 0, 1.0f));
            }
        }
        
        if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_LOW) <= 0) {
            playerCar.hideComponent("bodyShell");
        }

        // A drivetrainType past the end of CAR_WHEEL_SMOKE_COMPONENTS attaches no wheel smoke.
        if (drivetrainType < CAR_WHEEL_SMOKE_COMPONENTS.length){
            for (int i=0; i<CAR_WHEEL_SMOKE_COMPONENTS[drivetrainType].length; i++) {
                playerSmokeEmitter.attachToModelComponent(playerCar.getComponent(CAR_WHEEL_SMOKE_COMPONENTS[drivetrainType][i]));
            }
        }

        // Smoke stays off until enabled elsewhere.
        playerSmokeEmitter.setEnabled(false);

        Actor.ModelComponent carBody = playerCar.getComponent("body");
        // Three mirrored pairs at x = ±10 and heights 0, 7.5 and 15, all at z = -20 relative to
        // the body.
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

        // Only at VERY_HIGH quality or above; requires at least 8 lightning controllers.
        if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_HIGH) >= 0) {
            for (int j = 0; j < 8; j++) {
                lightningRibbonControllers[j].attachToActor(playerCar);
            }
        }

        // Exhaust ribbons
        for (int i = 0; i < EXHAUST_BONE_NAMES.length; i++) {

            // Exhaust and brake-light effects are created only for bones this model actually has.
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

        // Only the first three entries of rgb are used; it must hold at least three.
        playerCarColor[0] = rgb[0];
        playerCarColor[1] = rgb[1];
        playerCarColor[2] = rgb[2];
        setPlayerChargingColor(playerCarColor[0], playerCarColor[1], playerCarColor[2]);
    }

    /**
     * Does nothing at VERY_LOW quality or below. Otherwise setPlayerCar must have run first, since
     * the wheels are read from playerCar.
     */
    public void setPlayerSkidMarker(SkidTrailActor playerSkidMarker) {
        if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.VERY_LOW) > 0) {
            if (null != this.playerSkidMarker) {
                removeActor(this.playerSkidMarker);
            }

            for (int i = 0; i < CAR_SKID_MARK_COMPONENTS.length; i++) {
                playerSkidMarker.attachToComponent(playerCar.getComponent(CAR_SKID_MARK_COMPONENTS[i]));
            }
            // A negative priority orders skid marks before actors left at a higher priority.
            playerSkidMarker.setRenderPriority(-1);
            addActor(playerSkidMarker);
            this.playerSkidMarker = playerSkidMarker;
        }
    }
    
    /**
     * Builds a view direction flattened onto the ground plane: only x and z set its length, so
     * viewAxis[1] is scaled too but never read. A camera looking straight down gives a zero length
     * and NaN depths.
     */
    public void updateBuildingRenderOrder() {
        // Horizontal view direction of the camera
        for (int i = 0; i < 3; i++) {
            viewAxis[i] = lookAt[i] - camera[i];
        }
        float axisLen = (float)Math.sqrt(viewAxis[0] * viewAxis[0] + viewAxis[2] * viewAxis[2]);
        
        for (int i = 0; i < 3; i++) {
            viewAxis[i] /= axisLen;
        }
        
        float camdist = viewAxis[0] * camera[0] + viewAxis[2] * camera[2];
        
        for (int i = 0; i < buildings.size(); i++) {
            ActorLocation building = buildings.get(i);
            float dist = viewAxis[0] * building.x + viewAxis[2] * building.y;
            // Clamping to ±100000 keeps the int render priority below within a fixed range,
            // however far away a building sits.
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
        // Render priorities changed above, so the component sort order must be recomputed before
        // the next draw.
        componentsSortOrderDirtyFlag = true;
    }
    
    /**
     * Assumes batched actors were added in track order. The scan starts at the last actor hidden,
     * so entries before it are never checked again; the fade loop below still visits every entry.
     */
    public void updatePropVisibility() {
        // catch up to last hidden
        for (int i = _lastHiddenPropIndex; i < batchActorLocations.size(); i++) {
            BatchActorLocation bal = batchActorLocations.get(i);
            if (bal.visible) {
                // Actors with no end point are never hidden once shown.
                if (bal.endX != null && bal.endY != null) {
                    // hide if close to end point
                    float xDiff = bal.endX - camera[0];
                    float yDiff = bal.endY - camera[2];
                    
                    float distToCam = (float)Math.sqrt(xDiff * xDiff + yDiff * yDiff);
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
                
                if (distToCam < 128) {
                    bal.visible = true;
                    bal.actor.showAllComponents();
                    // A newly shown actor starts fully transparent and is then faded in by the
                    // loop below.
                    bal.actor.modifyParameters("uColor", UniformValue.tempInstance(0, 0, 0, 0));
                }
            }
            
        }
        for (RaceScene.BatchActorLocation bal : batchActorLocations) {
            // Fade visible props in
            if (bal.visible) {
                if (bal.opacity < 0.995f) {
                    // Closes 5% of the remaining gap per call: from 0 this gives 0.05, then
                    // 0.0975, and so on. It takes about 104 calls to pass 0.995, where it snaps to
                    // 1.
                    bal.opacity += (0.05f * (1.0f - bal.opacity));
                } else {
                    bal.opacity = 1.0f;
                }

                bal.actor.modifyParameters("uColor", UniformValue.tempInstance(bal.opacity, bal.opacity, bal.opacity, bal.opacity));
            }
        }
    }

    public void startSimulation() {
        updateNextCorner(1);
        updateNextCorner(0);

        try {
            guideline = ModelManager.getInstance().loadActor("drift_driftpad.actor");
            guideline.setScale(1, 1, 1);
        } catch (Exception e) {
            Log.wtf(TAG, "Could not load drift pad actor", e);
        }

        accumulatedRaceTime = 0;
        fadeGhost(0, 0.7f);
        // A unit quaternion with only an x part: w = sqrt(1 - 0.004²) ≈ 0.999992, a very small
        // tilt about the x axis.
        _bodyRockQuat[0] = -0.004;
        _bodyRockQuat[1] = 0;
        _bodyRockQuat[2] = 0;
        _bodyRockQuat[3] = Math.sqrt(1.0 - _bodyRockQuat[0] * _bodyRockQuat[0]);

        // Combines the rock tilt into the second body angular velocity entry before the simulation
        // starts.
        Quaternion.multiplyQQ(bodyAngularVelocity[1], 0, bodyAngularVelocity[1], 0, _bodyRockQuat, 0);

        simulationStarted = true;
    }

    /**
     * All per-user arrays are indexed by user and must already be large enough. paths[user] must
     * be set before this call.
     */
    public void registerUser(int user, int carId, Driver.Stats stats, CarStats baseCarStats, CarStats carStats, CarRequiredStats carRequiredStats, Actor actor, TrailActor trailActor, LinkedList<ActionRecord> actionHistory) {
        driverStats[user] = stats;
        this.carStats[user] = carStats;
        this.requiredStats[user] = carRequiredStats;
        actors[user] = actor;
        trailActors[user] = trailActor;
        // Trails start fully faded.
        trailActor.setFade(0);

        // Base race stats are fixed here from the stats passed in at registration.
        baseRaceStats[user] = statsSimulator.getRaceStats(carId, carStats, baseCarStats, carRequiredStats, stats);

        carPosition[user] = new float[3];
        // Each call on the wrapped list is synchronized; iterating it still needs a lock on the
        // list.
        userBoosts[user] = Collections.synchronizedList(new LinkedList<Boost>());

        // Set the users to the starting position
        actors[user].setTranslate(-paths[user].x[0] * 9.0f, 0, paths[user].y[0] * 9.0f);

        // One history is shared by all users; the last call wins, and null becomes an empty list.
        this.actionHistory = actionHistory;
        if (this.actionHistory == null) {
            this.actionHistory = new LinkedList<>();
        }

        cornerId[user] = -1;
    }
}
