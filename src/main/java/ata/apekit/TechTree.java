/*
 * Keeps a cache of typed objects grouped by category name and integer id, parsed from JSON with
 * Gson. Subclasses map each category to a class in registerCategories. The constructor calls that
 * before loadFromDisk, so loading fills only registered categories. Data comes from shared
 * preferences, or from a bundled asset when nothing was saved. updateTechTree merges received JSON
 * into the cache, and saveToDisk writes the cache back with its version as one JSON object of
 * category to an object of id string to item.
 */
package ata.apekit;

import android.content.Context;
import android.content.SharedPreferences;

import ata.apekit.util.Metadata;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class TechTree {

	private final Gson gson;

	protected final Context context;
	public final static String TECH_TREE_PREFS = "tech_tree_prefs";

	public static String TAG = TechTree.class.getCanonicalName();
	public static String TECH_TREE_FILENAME = "techtree.json";

	protected Map<String, Class> mClassMap;
	protected Map<String, HashMap<Integer, Object>> mTechTreeObjects;
	protected String mJson;

	protected float mVersion;

	/**
	 * registerCategories runs here, before any subclass constructor body, so implementations must
	 * not rely on subclass fields. It must come first because loadFromDisk looks up each
	 * category's map.
	 */
	public TechTree(Gson gson, Context context) {
		this.gson = gson;
		this.context = context;

		mClassMap = new TreeMap<String, Class>();
		mTechTreeObjects = new TreeMap<String, HashMap<Integer, Object>>();
		mVersion = 0;

		registerCategories();
		loadFromDisk();
	}

	/**
	 * Where you actually define which category corresponds to which class
	 */
	public abstract void registerCategories();

	/**
	 * Registering a category again replaces its map with an empty one, dropping any items already
	 * loaded for it.
	 */
	public void registerCategory(String category, Class theClass) {
		mClassMap.put(category, theClass);
		mTechTreeObjects.put(category, new HashMap<Integer, Object>());
	}

	/**
	 * Merges the received categories into the tech tree and saves it.
	 * 
	 * @param json the entire json object we received
	 * @param version the new version this json represents
	 */
	public synchronized void updateTechTree(JsonObject json, float version) {
		// Unregistered categories are skipped. Ids are merged rather than replaced: stored ids 1
		// and 2 plus incoming ids 2 and 3 give 1, the new 2, and 3.
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			Class theClass = mClassMap.get(entry.getKey());
			HashMap<Integer, Object> hashMap = mTechTreeObjects.get(entry.getKey());
			if (theClass == null || hashMap == null) {
				continue;
			}

			JsonObject methodsJson = entry.getValue().getAsJsonObject();
			for (Map.Entry<String, JsonElement> methodEntry : methodsJson.entrySet()) {
				Object object = gson.fromJson(methodEntry.getValue(), theClass);
				// Each id key must parse as an int, or Integer.parseInt throws partway through the
				// merge.
				hashMap.put(Integer.parseInt(methodEntry.getKey()), object);
			}
		}

		mJson = gson.toJson(mTechTreeObjects);
		this.mVersion = version;
		
		saveToDisk();
	}

	public synchronized void loadFromDisk() {
		SharedPreferences settings = context.getSharedPreferences(TECH_TREE_PREFS, 0);
		mVersion = settings.getFloat("version", 0);
		mJson = settings.getString("tech_tree", "");

		// An empty stored string means nothing was saved yet, so the bundled asset supplies the
		// starting data and version. On IOException mJson stays empty, which Gson parses to null,
		// handled below.
		if (mJson.equals("")) {
			try {
				InputStream is = context.getAssets().open(TECH_TREE_FILENAME);
				TechTreeRawFile rawFile = null;
				rawFile = gson.fromJson(new InputStreamReader(is), TechTreeRawFile.class);
				mVersion = rawFile.version;
				mJson = rawFile.techTreeString;
				is.close();
			} catch (IOException e) {
			}
		}

		Type type = new TypeToken<Map<String, Map<Integer, JsonElement>>> () {}.getType();
		Map<String, Map<Integer, JsonElement>> map = gson.fromJson(mJson, type);
		if (map == null) {
			map = new HashMap<String, Map<Integer, JsonElement>>();
		}
		for (Map.Entry<String, Class> mapping : mClassMap.entrySet()) {
			Map<Integer, JsonElement> methodsJson = map.get(mapping.getKey());

			if (methodsJson != null) {
				// Gson turns the id string keys back into Integers. Entries are overwritten per
				// id, and existing ones are not cleared first.
				for (Map.Entry<Integer, JsonElement> methodEntry : methodsJson.entrySet()) {
					HashMap<Integer, Object> hash = mTechTreeObjects.get(mapping.getKey());
					hash.put(methodEntry.getKey(), gson.fromJson(methodEntry.getValue(), mapping.getValue()));
				}
			} 
		}
	}

	public synchronized void saveToDisk() {
		mJson = gson.toJson(mTechTreeObjects);
		SharedPreferences settings = context.getSharedPreferences(TECH_TREE_PREFS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("tech_tree", mJson);
		editor.putFloat("version", mVersion);
		// commit writes synchronously, so this blocks until the preferences are stored.
		editor.commit();
	}

	public float getVersion() {
		// In debug builds the version reads as 0, whatever was loaded.
		if (Metadata.DEBUG) {
			return 0f;
		}
		return mVersion;
	}
	
	public HashMap<Integer, Object> getCategory(String category){
		return mTechTreeObjects.get(category);
	}
	
	/**
	 * Throws NullPointerException for an unregistered category and returns null for an unknown id.
	 * T is unchecked, so a wrong type fails with ClassCastException where the caller assigns the
	 * result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String category, int id) {
		return (T)mTechTreeObjects.get(category).get(id);
	}
}
