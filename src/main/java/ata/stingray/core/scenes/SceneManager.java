/*
 * Builds the game's scenes from asset files. Garage and dealership scenes come from one model plus
 * a slide-transition shader quad. A parking lot scene gets enough lot models for a given car
 * count. Race scenes come from a RaceTrack description. A race scene takes camera options from the
 * track and loads the track model. It then adds buildings and props, either as shared instanced
 * actors and color-batched groups, or below LOW quality as the start and finish lines only. Race
 * pad locations are set last.
 */
package ata.stingray.core.scenes;

import ata.stingray.racetrack.RaceTrack;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.FullscreenShaderQuad;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.common.Transform;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.managers.SingletonManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.ColorBatchedActor;
import ata.stingray.stargazer.objects.InstancedActor;
import ata.stingray.stargazer.objects.Shader;

import java.util.ArrayList;
import java.util.HashMap;

public class SceneManager extends SingletonManager {
	static final String TRACK_NORMAL_MAP = "gravelNormal.png";
	
	static final String GARAGE_ACTOR = "garage.actor";
	static final String PARKING_ACTOR = "parking.actor";
	
	static final String TRANSITION_SHADER_VERT = "shaders/horizontalSlideTransition.vsh";
	static final String TRANSITION_SHADER_FRAG = "shaders/horizontalSlideTransition.fsh";
	
	private static final String RACETRACK_SIDEWALK_COMPONENT = "sidewalk";
	private static final String RACETRACK_TERRAIN_COMPONENT = "terrain";
	static final String TRACK_COMPONENT = "track";
	
	private static final String FINISH_LINE_FILENAME = "finishline.actor";
	private static final String START_LINE_FILENAME = "startline.actor";
	/**
	 * Props using one of these files also add a point light at the prop's x and y, with the
	 * intensity and color below.
	 */
	private static final String[] LIGHT_SOURCE_FILENAMES = {
		"streetlight.actor",
	};
	private static final float LIGHT_SOURCE_INTENSITY = 600.0f;
	private static final float[] LIGHT_SOURCE_LIGHT_COLOR = { 1.2f, 1.2f, .7f };
	
	
	/**
	 * Returns the shared instance kept by SingletonManager. The private constructor keeps other
	 * classes from creating their own.
	 */
	public static SceneManager getInstance() {
		return (SceneManager) SingletonManager.getInstanceOfClass(SceneManager.class);
	}
	
	private SceneManager() {
		
	}
	
	/**
	 * Each call builds a new GarageScene, Shader and FullscreenShaderQuad.
	 */
	public GarageScene loadGarageScene() throws AssetLoadException {
		/* Load the base actor */
		GarageScene scene = new GarageScene();
		final Actor actor = ModelManager.getInstance().loadActor(GARAGE_ACTOR);
		
		/* Load the transition effect */
		final Shader shader = new Shader(TRANSITION_SHADER_VERT, TRANSITION_SHADER_FRAG);
		final FullscreenShaderQuad transitionEffect 
			= new FullscreenShaderQuad(shader);
		
		scene.setGarageActor(actor);
		
		scene.setTransitionEffect(transitionEffect);
		
		return scene;
	}
	
	/**
	 * Built the same way as loadGarageScene but with the store model, and it still returns a
	 * GarageScene.
	 */
	public GarageScene loadDealershipScene() throws AssetLoadException {
		/* Load the base actor */
		GarageScene scene = new GarageScene();
		final Actor actor = ModelManager.getInstance().loadActor("store.actor");
		
		/* Load the transition effect */
		final Shader shader = new Shader(TRANSITION_SHADER_VERT, TRANSITION_SHADER_FRAG);
		
		
		final FullscreenShaderQuad transitionEffect 
			= new FullscreenShaderQuad(shader);
		
		scene.setGarageActor(actor);
		
		scene.setTransitionEffect(transitionEffect);
		
		return scene;
	}
	
	public ParkingLotScene loadParkingLotScene(int carCount) throws AssetLoadException {
		ParkingLotScene scene = new ParkingLotScene();
		// Integer division: 25 cars give 2 + 2 = 4 lots, at x = 72, 440, 808 and 1176, matching
		// the offsets addCar steps through.
		final int garages = 2 + carCount / ParkingLotScene.CARS_PER_LOT;
		scene.setLotCount(garages);
		
		Actor actor = ModelManager.getInstance().loadActor(PARKING_ACTOR);
		InstancedActor lots = new InstancedActor(actor);
		for (int i = 0; i < garages; i++) {
			Transform t = new Transform();
			t.setTranslate(ParkingLotScene.INITIAL_LOT_OFFSET + i * ParkingLotScene.PARKING_GARAGE_OFFSET, 0, 0);
			lots.addInstance(t);
		}
		// generateMesh runs after every lot instance is added.
		lots.generateMesh();
		scene.addActor(lots);
		
		return scene;
	}
	
	public RaceScene loadRaceScene(RaceTrack track) throws AssetLoadException {
		// Passes null for the background texture, which the next overload skips.
		return loadRaceScene(track, null);
	}

	public RaceScene loadRaceScene(RaceTrack track, String bgTexture) throws AssetLoadException {
		return loadRaceScene(track, bgTexture, null, null, null);
	}
	
	public RaceScene loadRaceScene(RaceTrack track, String bgTexture,
			String sidewalkTexture, String trackTexture, String terrainTexture) throws AssetLoadException {
		final RaceScene scene = new RaceScene();
		if (bgTexture != null)
			scene.setCityTextureFile(bgTexture);
		
		// Each camera option is applied only when every value it needs is non-null. Otherwise the
		// scene's own settings stay.
		if (track.getCameraSettings() != null) {
			final RaceTrack.CameraSettings cameraSettings = track.getCameraSettings();
			
			if (cameraSettings.nearClipPlane != null && cameraSettings.farClipPlane != null)
				scene.setNearFarClipPlane(cameraSettings.nearClipPlane, cameraSettings.farClipPlane);
			
			if (cameraSettings.cameraDistance != null && cameraSettings.cameraHeight != null)
				scene.setCameraSettings(cameraSettings.cameraDistance.floatValue(), cameraSettings.cameraHeight.floatValue());
			
			if (cameraSettings.backgroundXTile != null && cameraSettings.backgroundYTile != null
					&& cameraSettings.backgroundYOffset != null)
				scene.setBGSettings(
						cameraSettings.backgroundXTile, 
						cameraSettings.backgroundYTile,
						cameraSettings.backgroundYOffset);
		}
		
		/* Load the racetrack */
		final Actor trackActor = ModelManager.getInstance().loadActor(track.getTrackModelFile());
		trackActor.setRenderPriority(100002);
		scene.setRaceTrack(trackActor);
		
		/* Add the props. */
		if (GraphicsSettings.getRenderQuality().compareTo(GraphicsSettings.RenderQuality.LOW) >= 0) {
			// Keyed by actor file. Each distinct model is loaded once, and every building or prop
			// using it becomes an instance of that actor.
			final HashMap<String, InstancedActor> instancedActors
				= new HashMap<String, InstancedActor>();
			
			final ArrayList<RaceTrack.Building> buildings = track.getBuildings();
			for (int i = 0; i < buildings.size(); i++) {
				final RaceTrack.Building building = buildings.get(i);
				
				if (instancedActors.containsKey(building.actorFile) == false) {
					InstancedActor newInstancedActor = new InstancedActor(ModelManager.getInstance().loadActor(building.actorFile));
					instancedActors.put(building.actorFile,  newInstancedActor);
				}

				final InstancedActor instancedActor = instancedActors.get(building.actorFile);
				
				final Transform t = new Transform();
				// Track y becomes world z, and buildings sit at height 0. Rotation goes from
				// radians to degrees, so PI/2 gives 90.
				t.setTranslate(building.x, 0, building.y);
				t.setRotate(0, building.rotation * (float) (180.0f / Math.PI), 0);
				instancedActor.addInstance(t);
			}
			
			final ArrayList<RaceTrack.Prop> props = track.getProps();
			for (int i = 0; i < props.size(); i++) {
				RaceTrack.Prop prop = props.get(i);
	
				if (instancedActors.containsKey(prop.actorFile) == false) {
					InstancedActor newInstancedActor = new InstancedActor(ModelManager.getInstance().loadActor(prop.actorFile));
					instancedActors.put(prop.actorFile,  newInstancedActor);
				}

				final InstancedActor instancedActor = instancedActors.get(prop.actorFile);
				
				final Transform t = new Transform();
				// A prop's z is its height and maps to world y.
				t.setTranslate(prop.x, prop.z, prop.y);
				t.setRotate(0, prop.rotation * (float) (180.0f / Math.PI), 0);
				t.setScale(prop.scaleX, prop.scaleY, prop.scaleZ);
				instancedActor.addInstance(t);
				
				for (int j = 0; j < LIGHT_SOURCE_FILENAMES.length; j++) {
					if (prop.actorFile.equals(LIGHT_SOURCE_FILENAMES[j]))
						scene.addLightSource(prop.x, prop.y, LIGHT_SOURCE_INTENSITY, LIGHT_SOURCE_LIGHT_COLOR);
				}
				
				// The finish line is given the shared instanced actor, so every finish line prop
				// on the track belongs to it.
				if (prop.actorFile.equals(FINISH_LINE_FILENAME)) {
					scene.specifyFinishLineActor(instancedActor);
				}
			}
			
			final ArrayList<RaceTrack.PropBatch> propBatches = track.getPropBatches();
			for (int i = 0; i < propBatches.size(); i++) {
				final RaceTrack.PropBatch propBatch = propBatches.get(i);
				
				// Unlike the instanced path, each batched prop is loaded as its own actor and
				// merged with its own RGBA color before upload.
				ColorBatchedActor colorBatchedActor = new ColorBatchedActor();
				for (int j = 0; j < propBatch.props.size(); j++) {
					final RaceTrack.Prop prop = propBatch.props.get(j);
					
					Actor a = ModelManager.getInstance().loadActor(prop.actorFile);
					a.setTranslate(prop.x, prop.z, prop.y);
					a.setRotate(0, prop.rotation * (float) (180.0f / Math.PI), 0);
					a.setScale(prop.scaleX, prop.scaleY, prop.scaleZ);
					
					colorBatchedActor.addActorForBatching(a, prop.colorR, prop.colorG, prop.colorB, prop.colorA);
				}
				colorBatchedActor.transferToGPU();
				
				/* Batches 2 to 4 are added with the extra flag set. */
				if (i == 2 || i == 3 || i == 4) {
					scene.addBatchedActor(colorBatchedActor, propBatch.x,
							propBatch.y, propBatch.endX, propBatch.endY, true);
				} else {
					scene.addBatchedActor(colorBatchedActor, propBatch.x,
						propBatch.y, propBatch.endX, propBatch.endY);
				}
			}
			
			// Uploads run only after the loops above have added every instance. HashMap iteration
			// decides the order in which these actors join the scene.
			for (String actorName : instancedActors.keySet()) {
				final InstancedActor actor = instancedActors.get(actorName);
				actor.transferToGPU();
				
				scene.addActor(actor);
			}
		} else {
			/* Add only the start and finish line actors. */
			final ArrayList<RaceTrack.Prop> props = track.getProps();
			// Here each start or finish line prop becomes a separate actor, and both kinds are
			// passed to specifyFinishLineActor.
			for (int i = 0; i < props.size(); i++) {
				RaceTrack.Prop prop = props.get(i);
				if (prop.actorFile.equals(FINISH_LINE_FILENAME)
						|| prop.actorFile.equals(START_LINE_FILENAME)) {
					Actor a = ModelManager.getInstance().loadActor(prop.actorFile);
					a.setTranslate(prop.x, prop.z, prop.y);
					a.setRotate(0, prop.rotation * (float) (180.0f / Math.PI), 0);
					a.setScale(prop.scaleX, prop.scaleY, prop.scaleZ);
				
					scene.specifyFinishLineActor(a);
					scene.addActor(a);
				}
			}
		}
			
		// Race pads are set on both quality paths.
		scene.setRacePadLocations(track.getRacepads());
		
		return scene;
	}
}
