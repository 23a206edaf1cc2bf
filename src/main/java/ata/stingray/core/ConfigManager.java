/*
 * Stores player settings and per-city car choices as ints in Android SharedPreferences, split
 * across named preference sets, and also holds the latest server config and a record of which
 * turfs already have opponent bitmaps. Every read and write goes through putPreferenceInt and
 * getPreferenceInt, whose two-argument form returns -1 for a missing key; callers such as
 * getMusicSetting test for that value. The turf bitmap history is loaded from a JSON asset on the
 * first getOpponentBitmapGenerated call, and setOpponentBitmapGenerated and
 * saveOpponentBitmapGeneratedToDisk work on that loaded object, so a get must come first. The
 * constructor registers the instance with the Otto bus.
 */
package ata.stingray.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import ata.apekit.asset.AssetNotFoundException;
import ata.stingray.core.resources.StingrayConfig;
import ata.stingray.core.resources.TurfBitmapHistory;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.util.Purchase;

import com.squareup.otto.Bus;

public class ConfigManager {
    public final static String CAR_PREFERENCES = "car_preferences";
    public final static String CITY_PREFERENCES = "city_preferences";
    public final static String CITY_PREFERENCES_CURRENT_CITY_ID = "city_preferences_current_city_id";
    public final static String SETTING_PREFERENCES = "setting_preferences";
    public final static String SETTING_PREFERENCES_MUSIC = "setting_preferences_music";
    public final static String SETTING_PREFERENCES_SOUND = "setting_preferences_sound";
    public final static String SETTING_PREFERENCES_NOTIFICATIONS = "setting_preferences_notifications";
    public final static String SETTING_PREFERENCES_HAPTIC_FEEDBACK = "setting_preferences_haptic_feedback";
    public final static String SETTING_PREFERENCES_GRAPHICS = "setting_preferences_graphics";
    /**
     * Null until setStingrayConfig is first called.
     */
    protected StingrayConfig serverConfig;
    protected Bus bus;
    private final Context context;
    protected StingrayAssetManager stingrayAssetManager;
	/**
	 * Stays null until getOpponentBitmapGenerated loads it or creates an empty one.
	 */
	private TurfBitmapHistory turfBitmapHistory = null;

    public ConfigManager(Bus bus, Context context, StingrayAssetManager stingrayAssetManager) {
        this.bus = bus;
        this.context = context;
        this.stingrayAssetManager = stingrayAssetManager;
        bus.register(this);
    }
	
	public StingrayConfig getServerConfig(){
		return serverConfig;
	}
	
	public void setStingrayConfig(StingrayConfig config){
        this.serverConfig = config;
        // Copies the config's cost constants and stat discounts into Purchase through static
        // setters, so every Purchase calculation uses the most recently set config.
        Purchase.setConstants(config.premiumCostConstants);
        Purchase.setStatDiscounts(config.levelOneStatDiscount, config.levelTwoStatDiscount);
	}

	/**
	 * The car choice is kept per city, keyed by the decimal city id; for example, city 3 and car
	 * 12 store 12 under key "3" in car_preferences.
	 */
	public void putSelectedCar(int cityId, int carId) {
		putPreferenceInt(CAR_PREFERENCES, Integer.toString(cityId), carId);
	}
	
	public int getSelectedCar(int cityId, int defValue) {
		return getPreferenceInt(CAR_PREFERENCES, Integer.toString(cityId), defValue);
	}
	
	public void putCurrentCityId(int cityId) {
		putPreferenceInt(CITY_PREFERENCES, CITY_PREFERENCES_CURRENT_CITY_ID, cityId);
	}
	
	public int getCurrentCityId(int defValue) {
		return getPreferenceInt(CITY_PREFERENCES, CITY_PREFERENCES_CURRENT_CITY_ID, defValue);
	}
	
	/**
	 * Returns -1 when no city has been stored yet.
	 */
	public int getCurrentCityId() {
		return getPreferenceInt(CITY_PREFERENCES, CITY_PREFERENCES_CURRENT_CITY_ID);
	}
	
	public void putMusicSetting(int setting) {
		putPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_MUSIC, setting);
	}
	
	public void putSoundSetting(int setting) {
		putPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_SOUND, setting);
	}
	
	public void putNotificationSetting(int setting) {
		putPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_NOTIFICATIONS, setting);
	}
	
	public void putHapticFeedbackSetting(int setting) {
		putPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_HAPTIC_FEEDBACK, setting);
	}
	
	public void putGraphicsSetting(int setting) {
		putPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_GRAPHICS, setting);
	}
	
	public int getMusicSetting() {
		int result = getPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_MUSIC);
		// -1 means never set. The default 1 is stored for later reads and returned by this call.
		if (result == -1) {
			putMusicSetting(1);
			result = 1;
		}
		return result;
	}
	
	public int getSoundSetting() {
		// Same write-back of the default 1 as the music setting.
		int result = getPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_SOUND);
		if (result == -1) {
			putSoundSetting(1);
			result = 1;
		}
		return result;
	}
	
	public int getNotificationSetting() {
		// Unlike music and sound, a missing value comes back as -1 and nothing is written.
		return getPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_NOTIFICATIONS);
	}
	
	public int getHapticFeedbackSetting() {
		// Falls back to 1 without storing it, so the key stays unset until
		// putHapticFeedbackSetting runs.
		return getPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_HAPTIC_FEEDBACK, 1);
	}

    public int getGraphicsSetting() {
        // The default depends on screen density: MEDIUM, except at or below DENSITY_HIGH (240
        // dpi), where both branches pick VERY_LOW; a 320 dpi screen keeps MEDIUM. A stored value
        // always overrides this default.
        int defaultGraphics = GraphicsSettings.renderQualityToInt(GraphicsSettings.RenderQuality.MEDIUM);
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        if (densityDpi < DisplayMetrics.DENSITY_HIGH) {
            defaultGraphics = GraphicsSettings.renderQualityToInt(GraphicsSettings.RenderQuality.VERY_LOW);
        } else if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
            defaultGraphics = GraphicsSettings.renderQualityToInt(GraphicsSettings.RenderQuality.VERY_LOW);
        }
        return getPreferenceInt(SETTING_PREFERENCES, SETTING_PREFERENCES_GRAPHICS, defaultGraphics);
    }
	
	public void putPreferenceInt(String preferenceSet, String key, int value){
		SharedPreferences preferences = context.getSharedPreferences(preferenceSet, Context.MODE_PRIVATE);
		// commit() writes synchronously, so a read made right after this call sees the new value.
		preferences.edit().putInt(key, value).commit();
	}
	
	public int getPreferenceInt(String preferenceSet, String key){
		// -1 is the "missing" sentinel, so a stored -1 looks the same as an unset key.
		return getPreferenceInt(preferenceSet, key, -1);
	}
	
	public int getPreferenceInt(String preferenceSet, String key, int defValue) {
		SharedPreferences preferences = context.getSharedPreferences(preferenceSet, Context.MODE_PRIVATE);
		return preferences.getInt(key, defValue);
	}
	
	public void clearPreferences(String preferenceSet){
		SharedPreferences preferences = context.getSharedPreferences(preferenceSet, Context.MODE_PRIVATE);
		// Removes every key in the named set, such as all per-city car choices when called with
		// CAR_PREFERENCES.
		preferences.edit().clear().commit();
	}

    public void setOpponentBitmapGenerated(int turfID) {
        // Updates only the in-memory history; saveOpponentBitmapGeneratedToDisk persists it.
        turfBitmapHistory.opponentBitmapGenerated.put(turfID, true);
    }

    public boolean getOpponentBitmapGenerated(int turfID) {
		// Lazy load. A missing asset file gives an empty history, so every turf reads as not
		// generated.
		if(turfBitmapHistory==null){
	        try {
	            turfBitmapHistory = stingrayAssetManager.getJsonObject("turf_bitmap_history.json", TurfBitmapHistory.class);
	        } catch (AssetNotFoundException e) {
	        	turfBitmapHistory = new TurfBitmapHistory();
	        }
		}
		
        // A turf id with no entry counts as false.
        return turfBitmapHistory.opponentBitmapGenerated.containsKey(turfID) ? turfBitmapHistory.opponentBitmapGenerated.get(turfID) : false;
    }
	
	public void saveOpponentBitmapGeneratedToDisk(){
        try {
            // Writes to the same file name that getOpponentBitmapGenerated reads, so the flags are
            // still there after a restart.
            stingrayAssetManager.writeJsonObject("turf_bitmap_history.json", turfBitmapHistory);
        } catch (AssetNotFoundException e) {}
	}
}
