/*
 * Reads a racetrack description from a JSON asset and turns it into lists of small value objects:
 * track segments, the race path, buildings, props, prop batches, backgrounds, race pads and
 * optional camera settings. The file-name constructor or loadFromFile opens the stream through the
 * asset loader, parses the whole text and fills the instance's lists. The race path is built after
 * the segments, because it is resolved by segment id through a map filled during the segment pass.
 * The getters hand back the live list objects, so changes made by callers show up in this
 * instance.
 */
package ata.stingray.racetrack;

import android.util.Log;

import ata.stingray.stargazer.common.AssetLoader;
import ata.stingray.stargazer.common.Utils;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds everything parsed from one track file; the nested classes are inner classes, so each of
 * their instances is tied to the RaceTrack that created it.
 */
public class RaceTrack {
	// Keys for JSON racetrack parsing.
	public static final String PATH_FIELD = "PATH";
	public static final String TRACK_FIELD = "TRACK";
	public static final String BUILDINGS_FIELD = "BUILDINGS";
	public static final String PROPS_FIELD = "PROPS";
	public static final String BACKGROUNDS_FIELD = "BACKGROUNDS";
	public static final String RACEPADS_FIELD = "RACEPADS";
	public static final String ACTOR_FIELD = "TRACK_ROAD_MESH";
	public static final String PROP_BATCH_FIELD = "BATCHED_PROPS";
	public static final String PROP_BATCH_PROPS = "props";
	public static final String PROP_BATCH_X = "x";
	public static final String PROP_BATCH_Y = "y";
	public static final String PROP_BATCH_END_X = "end_x";
	public static final String PROP_BATCH_END_Y = "end_y";
	public static final String CAMERA_FIELD = "CAMERA";

	
    /**
     * Keys read inside each element of the TRACK array; which of them are required depends on the
     * segment's type value.
     */
    public static final String TRACK_WIDTH = "width";
    public static final String TRACK_TYPE = "type";
    public static final String TRACK_LENGTH = "length";
    public static final String TRACK_RADIUS = "radius";
    public static final String TRACK_ANGLE = "angle";
    public static final String TRACK_NEXT_ID = "next_id";
    public static final String TRACK_LEFT_ID = "left_id";
    public static final String TRACK_FORWARD_ID = "forward_id";
    public static final String TRACK_RIGHT_ID = "right_id";
    public static final String TRACK_ID = "id";
    
    /**
     * Keys for BUILDINGS entries. The loader reads only x, y, rotation, id and actor as required
     * fields, plus the optional scale keys; the z key is not read for buildings.
     */
    public static final String BUILDING_X = "x";
    public static final String BUILDING_Y = "y";
    public static final String BUILDING_Z = "z";
    public static final String BUILDING_ROTATE = "rotation";
    public static final String BUILDING_ACTOR = "actor";
    public static final String BUILDING_ID = "id";
    public static final String BUILDING_SCALE_X = "scale_x";
    public static final String BUILDING_SCALE_Y = "scale_y";
    public static final String BUILDING_SCALE_Z = "scale_z";

    /**
     * Props reuse the building key names, so a prop entry and a building entry share the same
     * spelling for position, rotation, actor, id and scale.
     */
    public static final String PROP_X = BUILDING_X;
    public static final String PROP_Y = BUILDING_Y;
    public static final String PROP_Z = BUILDING_Z;
    public static final String PROP_ROTATE = BUILDING_ROTATE;
    public static final String PROP_ACTOR = BUILDING_ACTOR;
    public static final String PROP_ID = BUILDING_ID;	
    public static final String PROP_SCALE_X = BUILDING_SCALE_X;
    public static final String PROP_SCALE_Y = BUILDING_SCALE_Y;
    public static final String PROP_SCALE_Z = BUILDING_SCALE_Z;
    public static final String PROP_COLOR_R = "color_r";
    public static final String PROP_COLOR_G = "color_g";
    public static final String PROP_COLOR_B = "color_b";
    public static final String PROP_COLOR_A = "color_a";
    
    public static final String BACKGROUND_X         = BUILDING_X;
    public static final String BACKGROUND_Y         = BUILDING_Y;
    public static final String BACKGROUND_Z         = BUILDING_Z;
    /**
     * Backgrounds read their angle from "rotate_y", not from the "rotation" key that buildings,
     * props and race pads use.
     */
    public static final String BACKGROUND_ROTATE    = "rotate_y";
    public static final String BACKGROUND_ACTOR     = BUILDING_ACTOR;
    public static final String BACKGROUND_ID        = BUILDING_ID;    

    public static final String RACEPAD_X = BUILDING_X;
    public static final String RACEPAD_Y = BUILDING_Y;
    public static final String RACEPAD_ROTATE = "rotation";
    public static final String RACEPAD_ACTOR = BUILDING_ACTOR;
    /**
     * Links a race pad to a segment by the same id space used in TRACK and PATH.
     */
    public static final String RACEPAD_TRACK_ID = "track_id";
    public static final String RACEPAD_WIDTH = "width";

    /**
     * Keys inside the optional CAMERA object; each one is optional on its own.
     */
    public static final String CAMERA_NEAR_CLIP = "near_clip";
    public static final String CAMERA_FAR_CLIP = "far_clip";
    public static final String CAMERA_DISTANCE = "camera_distance";
    public static final String CAMERA_HEIGHT = "camera_height";   
    public static final String CAMERA_BACKGROUND_Y_TILES = "camera_bg_y_tiles";
    public static final String CAMERA_BACKGROUND_X_TILES = "camera_bg_x_tiles";
    public static final String CAMERA_BACKGROUND_Y_OFFSET = "camera_bg_y_offset";

    public enum SegmentType {
        STRAIGHT,
        CURVE,
        INTERSECTION
     }
    
    /**
     * Maps the numeric type in the JSON to an enum: 0 is STRAIGHT, 1 is CURVE, 2 is INTERSECTION,
     * and any other value, for example 5 or -1, also falls back to STRAIGHT. An unknown type is
     * therefore parsed as a straight segment and must carry length and next_id. Passing a null
     * Integer throws a NullPointerException when it is unboxed for the comparison.
     */
    public static SegmentType intToSegmentType(Integer input) {
    	return (input == 0) ? SegmentType.STRAIGHT :
    		   (input == 1) ? SegmentType.CURVE :
    		   (input == 2) ? SegmentType.INTERSECTION :
    		   SegmentType.STRAIGHT;
    }
    
    /**
     * Immutable placement of one building model; the scale fields hold 1 when the file leaves them
     * out.
     */
    public class Building {
    	public final int id;
    	public final float x;
    	public final float y;
    	public final float rotation;
    	public final String actorFile;
    	public final float scaleX;
    	public final float scaleY;
    	public final float scaleZ;
    	
    	public Building(int id, float x, float y, float rotation, String actorFile, float scaleX, float scaleY, float scaleZ) {
    		this.id = id;
    		this.x = x;
    		this.y = y;
    		this.rotation = rotation;
    		this.actorFile = actorFile;
    		this.scaleX = scaleX;
    		this.scaleY = scaleY;
    		this.scaleZ = scaleZ;
    	}
    }

    /**
     * Immutable placement of one background model, with a full x, y, z position and a single
     * rotation value.
     */
    public class Background {
        public final int id;
        public final float x;
        public final float y;
        public final float z;
        public final float rotation;
        public final String actorFile;

        public Background(int id, float x, float y, float z, float rotation, String actorFile) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.rotation = rotation;
            this.actorFile = actorFile;
        }
    }

    /**
     * Immutable placement of one prop, built only by readProp, which supplies z = 0, scales of 1
     * and colour components of 1 when the keys are absent.
     */
    public class Prop {
    	public final int id;
    	public final float x;
    	public final float y;
        public final float z;
    	public final float rotation;
    	public final String actorFile;
    	public final float scaleX;
    	public final float scaleY;
        public final float scaleZ;
        public final float colorR;
        public final float colorG;
        public final float colorB;
        public final float colorA;
    	
    	public Prop(int id, float x, float y, float z, float rotation, String actorFile, float scaleX, float scaleY, float scaleZ, float colorR, float colorG, float colorB, float colorA) {
    		this.id = id;
    		this.x = x;
    		this.y = y;
            this.z = z;
    		this.rotation = rotation;
    		this.actorFile = actorFile;
    		this.scaleX = scaleX;
    		this.scaleY = scaleY;
    		this.scaleZ = scaleZ;
            this.colorR = colorR;
            this.colorG = colorG;
            this.colorB = colorB;
            this.colorA = colorA;
    	}
    }
    

    /**
     * Placement of a race pad and the id of the track segment it belongs to; the width is 135
     * unless the file gives one.
     */
    public class RacePad {
    	public final float x;
    	public final float y;
    	public final float rotation;
    	public final String actorFile;
    	public final int trackId;
        public final float width;

    	
    	public RacePad(float x, float y, float rotation, String actorFile, int trackId, float width) {
    		this.x = x;
    		this.y = y;
    		this.rotation = rotation;
    		this.actorFile = actorFile;
    		this.trackId = trackId;
            this.width = width;
    	}
    }
 
	
    /**
     * One piece of road. The constructor that is used fixes the type, and only the fields for that
     * type are filled; every other nullable field stays null. Code that reads length, radius,
     * angle or the branch ids should check the type first.
     */
    public class TrackSegment {
    	public final int trackId;
    	public final float width;
    	public final SegmentType type;

    	// For straight segments (nextId also for curves).
    	public Integer nextId = null;
    	public Float length = null;
    	
    	// For curve segments.
    	public Float radius = null;
    	public Float angle = null;
    	
    	// For intersection segments.
    	public Integer leftId = null;
    	public Integer forwardId = null;
    	public Integer rightId = null;
    	
    	
    	/**
    	 * Sets only id, width and type and leaves all geometry and links null; the loader does not
    	 * use it.
    	 */
    	public TrackSegment(int trackId, float width, SegmentType type) {
    		this.trackId = trackId;
    		this.width = width;
    		this.type = type;
    	}
    	
    	/**
    	 * STRAIGHT segment: length plus the id of the following segment.
    	 */
    	public TrackSegment(int trackId, float width, Float length, Integer nextId) {
    		this.trackId = trackId;
    		this.width = width;
    		this.type = SegmentType.STRAIGHT;
    		this.length = length;
    		this.nextId = nextId;
    	}
    	
    	/**
    	 * CURVE segment: radius, angle and the following segment's id; the units of angle are
    	 * whatever the file stores.
    	 */
    	public TrackSegment(int trackId, float width, Float radius, Float angle, Integer nextId) {
    		this.trackId = trackId;
    		this.width = width;
    		this.type = SegmentType.CURVE;
    		this.radius = radius;
    		this.angle = angle;
    		this.nextId = nextId;
    	}
    	
    	/**
    	 * INTERSECTION segment: three outgoing segment ids and no length, radius, angle or nextId.
    	 */
    	public TrackSegment(int trackId, float width, Integer leftId, Integer forwardId, Integer rightId) {
    		this.trackId = trackId;
    		this.width = width;
    		this.type = SegmentType.INTERSECTION;
    		this.leftId = leftId;
    		this.forwardId = forwardId;
    		this.rightId = rightId;
    	}
    }
    

    /**
     * A group of props anchored at x, y. endX and endY are null when the file omits end_x or
     * end_y, so callers must handle a batch without an end point.
     */
    public class PropBatch {
        public final float x;
        public final float y;
        public final Float endX;
        public final Float endY;
        /**
         * Filled by loadFromFile after construction, in the order the props appear in the batch's
         * "props" array.
         */
        public final ArrayList<Prop> props = new ArrayList();

        public PropBatch(float x, float y, Float endX, Float endY) {
            this.x = x;
            this.y = y;
            this.endX = endX;
            this.endY = endY;
        }
    }

    /**
     * Camera overrides from the file. A field that stays null means the key was absent, so callers
     * have to fall back on their own defaults.
     */
    public class CameraSettings {
        public Float nearClipPlane = null;
        public Float farClipPlane = null;
        public Float cameraDistance = null;
        public Float cameraHeight = null;
        public Float backgroundXTile = null;
        public Float backgroundYTile = null;
        public Float backgroundYOffset = null;
    	
    }
	
	// Race path as an ordered list of track segments.
	ArrayList<TrackSegment> racePath = new ArrayList<TrackSegment>();
	
	// Original track data that the race path was derived from.
	ArrayList<TrackSegment> trackSegments = new ArrayList<TrackSegment>();

    /**
     * All of these lists start empty and are only appended to, so calling loadFromFile twice on
     * one instance adds a second copy of every entry.
     */
    ArrayList<Building> buildings = new ArrayList<Building>();
    ArrayList<Prop> props = new ArrayList<Prop>();
    ArrayList<Background> backgrounds = new ArrayList<Background>();
    ArrayList<PropBatch> propBatches = new ArrayList<PropBatch>();
    ArrayList<RacePad> racepads = new ArrayList<RacePad>();
    /**
     * Stays null unless the file has a CAMERA object; getCameraSettings can therefore return null.
     */
    CameraSettings cameraSettings = null;

	/**
	 * Value of TRACK_ROAD_MESH; null until a load gets past that read.
	 */
	private String actorFilename;

	/**
	 * Leaves every list empty so that loadFromFile can be called later.
	 */
	public RaceTrack() { // Do nothing constructor.
	}
	
    /**
     * A failed asset read is logged and swallowed, so the object still exists, with empty lists
     * and a null model file name. JSON errors are handled inside loadFromFile.
     */
    public RaceTrack(String fileName) {
    	try {
			loadFromFile(fileName);
		} catch (IOException e) {
			Log.e("RaceTrack", "Unable to load racetrack file" + e);
		}
    }
    
    /**
     * Parses the asset named fileName into this instance. IOException is passed to the caller, and
     * JSONException is caught and logged. Because the lists are filled step by step, a JSON error
     * partway through leaves whatever was added before the failure.
     */
    public void loadFromFile(String fileName) throws IOException {
		InputStream inputStream = AssetLoader.getAssetLoader().assetToInputStream(fileName);
		
    	try {
    		// The whole stream is read into one string before parsing, and the top-level value is
    		// cast to a JSONObject, so a file whose root is an array throws a ClassCastException,
    		// which the catch below does not handle.
    		JSONTokener tokener = new JSONTokener(Utils.getStreamContentsAsString(inputStream));
    		JSONObject jsonFileData = (JSONObject) tokener.nextValue();
    		// TRACK, PATH, TRACK_ROAD_MESH and BUILDINGS are required. If one is missing, the
    		// JSONException is thrown before any list is filled; if only BUILDINGS is missing,
    		// actorFilename has already been set.
    		JSONArray trackData = jsonFileData.getJSONArray(TRACK_FIELD);
    		JSONArray raceData = jsonFileData.getJSONArray(PATH_FIELD);
    		actorFilename = jsonFileData.getString(ACTOR_FIELD);
    		JSONArray buildingData = jsonFileData.getJSONArray(BUILDINGS_FIELD);
            // The remaining sections are optional and stay null when absent, which makes their
            // loops below skip.
            JSONArray propData = null;
            if (jsonFileData.has(PROPS_FIELD)) {
                propData = jsonFileData.getJSONArray(PROPS_FIELD);
            }
            JSONArray backgroundData = null;
            if (jsonFileData.has(BACKGROUNDS_FIELD)) {
                backgroundData = jsonFileData.getJSONArray(BACKGROUNDS_FIELD);
            }
            JSONArray racepadData = null;
            if (jsonFileData.has(RACEPADS_FIELD)) {
                racepadData = jsonFileData.getJSONArray(RACEPADS_FIELD);
            }
            JSONObject cameraData = null;
            if (jsonFileData.has(CAMERA_FIELD)) {
                cameraData = jsonFileData.getJSONObject(CAMERA_FIELD);
            }
            JSONArray propBatchData = null;
            if (jsonFileData.has(PROP_BATCH_FIELD)) {
                propBatchData = jsonFileData.getJSONArray(PROP_BATCH_FIELD);
            }

    		// Load each track segment and add to the track list and id map.
    		HashMap<Integer, TrackSegment> trackToHashMap = new HashMap<Integer, TrackSegment>();
    		// Each segment is added to trackSegments and to the id map. If two segments share an
    		// id, both stay in the list but the map keeps the later one.
    		for (int i = 0; i < trackData.length(); i++) {
    			JSONObject trackSegment = trackData.getJSONObject(i);
    			int trackId = trackSegment.getInt(TRACK_ID);
    			float trackWidth = (float) trackSegment.getDouble(TRACK_WIDTH);
    			// Because unknown type values become STRAIGHT, one of the three branches below
    			// always matches, so the null check after them only guards against a new enum
    			// value.
    			SegmentType trackType = intToSegmentType(trackSegment.getInt(TRACK_TYPE));
    			TrackSegment track = null;
    			if (trackType == SegmentType.STRAIGHT) {
    				Float trackLength = (float) trackSegment.getDouble(TRACK_LENGTH);
    				Integer nextId = trackSegment.getInt(TRACK_NEXT_ID);
    				track = new TrackSegment(trackId, trackWidth, trackLength, nextId);
    			} else if (trackType == SegmentType.CURVE) {
    				Float trackRadius = (float) trackSegment.getDouble(TRACK_RADIUS);
    				Float trackAngle = (float) trackSegment.getDouble(TRACK_ANGLE);
    				Integer nextId = trackSegment.getInt(TRACK_NEXT_ID);
    				track = new TrackSegment(trackId, trackWidth, trackRadius, trackAngle, nextId);
    			} else if (trackType == SegmentType.INTERSECTION) {
    				Integer leftId = trackSegment.getInt(TRACK_LEFT_ID);
    				Integer forwardId = trackSegment.getInt(TRACK_FORWARD_ID);
    				Integer rightId = trackSegment.getInt(TRACK_RIGHT_ID);
                    track = new TrackSegment(trackId, trackWidth, leftId, forwardId, rightId);
    			}
    			if (track != null) {
    				trackSegments.add(track);
    				trackToHashMap.put(trackId, track);
    			}
    		}

    		// Turns the PATH array of ids into segment objects in path order. An id may repeat,
    		// and the same segment object is then added again.
    		for (int i = 0; i < raceData.length(); i++) {
    			Integer trackId = raceData.getInt(i);
    			// An id that has no segment in TRACK makes the map return null, and that null is
    			// stored in racePath.
    			racePath.add(trackToHashMap.get(trackId));
    		}
    		
    		//load building data
    		for (int i = 0; i < buildingData.length(); i++) {
    			JSONObject building = buildingData.getJSONObject(i);
    			float x = (float)building.getDouble(BUILDING_X);
    			float y = (float)building.getDouble(BUILDING_Y);
    			float rotation = (float) building.getDouble(BUILDING_ROTATE);
    			int id  = building.getInt(BUILDING_ID);
    			String actorFile = building.getString(BUILDING_ACTOR);
    			// Scales default to 1 and are replaced only when the matching key exists, so
    			// {"scale_x": 2} gives scales of 2, 1, 1.
    			float scaleX = 1, scaleY = 1, scaleZ = 1;
    			if (building.has(BUILDING_SCALE_X))
    				scaleX = (float) building.getDouble(BUILDING_SCALE_X);
    			if (building.has(BUILDING_SCALE_Y))
    				scaleY = (float) building.getDouble(BUILDING_SCALE_Y);
    			if (building.has(BUILDING_SCALE_Z))
    				scaleZ = (float) building.getDouble(BUILDING_SCALE_Z);
    			Building buildingObj = new Building(id, x, y, rotation, actorFile, scaleX, scaleY, scaleZ);
    			buildings.add(buildingObj);
    		}

            if (propData != null) {
                for (int i = 0; i < propData.length(); i++) {
                    // Every prop entry goes through readProp, so missing required keys abort the
                    // rest of the load.
                    Prop prop = readProp(propData.getJSONObject(i));
                    props.add(prop);
                 }
            }

            // Each batch needs x, y and a "props" array; end_x and end_y may be left out.
            if (propBatchData != null) {
                for (int i = 0; i < propBatchData.length(); i++) {
                    JSONObject propBatch = propBatchData.getJSONObject(i);
                    float x = (float)propBatch.getDouble(PROP_BATCH_X);
                    float y = (float)propBatch.getDouble(PROP_BATCH_Y);
                    // Boxed so that "missing" can be kept as null rather than as a made-up
                    // coordinate.
                    Float endX = null;
                    Float endY = null;
                    if (propBatch.has(PROP_BATCH_END_X)) {
                        endX = (float)propBatch.getDouble(PROP_BATCH_END_X);
                    }
                    if (propBatch.has(PROP_BATCH_END_Y)) {
                        endY = (float)propBatch.getDouble(PROP_BATCH_END_Y);
                    }
                    PropBatch loadedPropBatch = new PropBatch(x, y, endX, endY);
                    // The batch's own props are parsed with the same readProp rules as the
                    // top-level PROPS array.
                    JSONArray propBatchProps = propBatch.getJSONArray(PROP_BATCH_PROPS);
                    for (int j = 0; j < propBatchProps.length(); j++) {
                        Prop prop = readProp(propBatchProps.getJSONObject(j));
                        loadedPropBatch.props.add(prop);
                    }

                    // The batch is added only after all of its props have been read, so a failing
                    // prop drops the whole batch.
                    propBatches.add(loadedPropBatch);
                }
            }

            if (backgroundData != null) {
    		    for (int i = 0; i < backgroundData.length(); i++) {
    		        JSONObject background = backgroundData.getJSONObject(i);
    		        float x = (float)background.getDouble(BACKGROUND_X);
    		        float y = (float)background.getDouble(BACKGROUND_Y);
    		        float z = (float)background.getDouble(BACKGROUND_Z);
    		        // Backgrounds require z and rotate_y; no defaults are used for them.
    		        float rotation = (float)background.getDouble(BACKGROUND_ROTATE);
    		        int id  = background.getInt(BACKGROUND_ID);
    		        String actorFile = background.getString(BACKGROUND_ACTOR);
    		        Background backgroundObj = new Background(id, x, y, z, rotation, actorFile);
    		        backgrounds.add(backgroundObj);
    			}
            }

            if (racepadData != null) {
                for (int i = 0; i < racepadData.length(); i++) {
                    JSONObject racepad = racepadData.getJSONObject(i);

                    float x = (float)racepad.getDouble(RACEPAD_X);
                    float y = (float)racepad.getDouble(RACEPAD_Y);
                    float rotation = (float)racepad.getDouble(RACEPAD_ROTATE);
                    int trackId  = racepad.getInt(RACEPAD_TRACK_ID);
                    String actorFile = racepad.getString(RACEPAD_ACTOR);
                    // Race pads that have no width key get 135.
                    float width = 135;
                    if (racepad.has(RACEPAD_WIDTH)) {
                        width = (float)racepad.getDouble(RACEPAD_WIDTH);
                    }
                    RacePad racepadObj = new RacePad(x, y, rotation, actorFile, trackId, width);
                    racepads.add(racepadObj);
                }
            }

            // The settings object is created whenever CAMERA exists, even if it is empty, and in
            // that case all of its fields stay null.
            if (cameraData != null) {
                cameraSettings = new CameraSettings();
                if (cameraData.has(CAMERA_NEAR_CLIP)) {
                    cameraSettings.nearClipPlane = (float)cameraData.getDouble(CAMERA_NEAR_CLIP);
                }
                if (cameraData.has(CAMERA_FAR_CLIP)) 
                    cameraSettings.farClipPlane = (float)cameraData.getDouble(CAMERA_FAR_CLIP);
                if (cameraData.has(CAMERA_DISTANCE)) 
                    cameraSettings.cameraDistance = (float)cameraData.getDouble(CAMERA_DISTANCE);
                if (cameraData.has(CAMERA_HEIGHT)) 
                    cameraSettings.cameraHeight = (float)cameraData.getDouble(CAMERA_HEIGHT);
                if (cameraData.has(CAMERA_BACKGROUND_X_TILES)) 
                    cameraSettings.backgroundXTile = (float)cameraData.getDouble(CAMERA_BACKGROUND_X_TILES);
                if (cameraData.has(CAMERA_BACKGROUND_Y_TILES)) 
                    cameraSettings.backgroundYTile = (float)cameraData.getDouble(CAMERA_BACKGROUND_Y_TILES);
                if (cameraData.has(CAMERA_BACKGROUND_Y_OFFSET)) 
                    cameraSettings.backgroundYOffset = (float)cameraData.getDouble(CAMERA_BACKGROUND_Y_OFFSET);
            }

    	} catch (JSONException e) {
            // The parse error is recorded both in Crashlytics, under a key that names this class,
            // and in the Android log, together with the file name.
            Crashlytics.setString("RaceTrack.java", "Invalid JSON for file " + fileName + ":" + e.toString());
            Log.e("RaceTrack", "Invalid JSON for file " + fileName + ":" + e.toString());
        }
    	// Reached after a successful parse or after a JSONException has been caught and logged.
    	inputStream.close();
    }

    /**
     * Shared parser for top-level props and batch props. x, y, rotation, id and actor are
     * required. z defaults to 0, and each scale and each colour component defaults to 1, so a prop
     * with no colour keys gets RGBA 1, 1, 1, 1.
     */
    protected Prop readProp(JSONObject prop) throws JSONException {
        float x = (float)prop.getDouble(PROP_X);
        float y = (float)prop.getDouble(PROP_Y);
        float rotation = (float) prop.getDouble(PROP_ROTATE);
        int id  = prop.getInt(PROP_ID);
        String actorFile = prop.getString(PROP_ACTOR);
        float scaleX = 1, scaleY = 1, scaleZ = 1;
        float colorR = 1, colorG = 1, colorB = 1, colorA = 1;
        float z = 0;
        if (prop.has(PROP_SCALE_X))
            scaleX = (float) prop.getDouble(PROP_SCALE_X);
        if (prop.has(PROP_SCALE_Y))
            scaleY = (float) prop.getDouble(PROP_SCALE_Y);
        if (prop.has(PROP_SCALE_Z))
            scaleZ = (float) prop.getDouble(PROP_SCALE_Z);
        if (prop.has(PROP_COLOR_R))
            colorR = (float) prop.getDouble(PROP_COLOR_R);
        if (prop.has(PROP_COLOR_G))
            colorG = (float) prop.getDouble(PROP_COLOR_G);
        if (prop.has(PROP_COLOR_B))
            colorB = (float) prop.getDouble(PROP_COLOR_B);
        if (prop.has(PROP_COLOR_A))
            colorA = (float) prop.getDouble(PROP_COLOR_A);
        if (prop.has(PROP_Z))
            z = (float)prop.getDouble(PROP_Z);
        // Argument order matches the Prop constructor: position, rotation, actor, scales, then
        // colour.
        return new Prop(id, x, y, z, rotation, actorFile, scaleX, scaleY, scaleZ, colorR, colorG, colorB, colorA);
    }

    /**
     * Returns the road mesh name read from TRACK_ROAD_MESH, or null if loading never reached that
     * key.
     */
    public String getTrackModelFile() {
    	return actorFilename;
    }
    
    /**
     * Returns the internal list itself, not a copy.
     */
    public ArrayList<Building> getBuildings() {
    	return buildings;
    }

    public ArrayList<Prop> getProps() {
        return props;
    }

    public ArrayList<PropBatch> getPropBatches() {
        return propBatches;
    }

    public ArrayList<Background> getBackgrounds() {
        return backgrounds;
    }

    /**
     * Segments in file order, including any whose ids are not used by the race path.
     */
    public ArrayList<TrackSegment> getTrackData() {
    	return trackSegments;
    }

    /**
     * Segments in driving order as listed in PATH; entries can repeat, and an entry can be null
     * when PATH names an unknown id.
     */
    public ArrayList<TrackSegment> getRacePath() {
    	return this.racePath;
    }

    public ArrayList<RacePad> getRacepads() {
        return racepads;
    }

    /**
     * Null when the file has no CAMERA object.
     */
    public CameraSettings getCameraSettings() {
        return cameraSettings;
    }
    
}
