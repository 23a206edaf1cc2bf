package ata.apekit.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class ClientInformation {

	public static final String PREFS_FILE = "device_information";
	public static final String PREFS_DEVICE_ID = "device_id";
	public static final String PREFS_REFERRER = "app_referrer";

	public final String[] macAddresses;
	public final String androidId;
	public final String fbMobileCookie;
	public final String uuid;
	public final String imei;
	public String androidAdvertising;
	public final String hardwareVersion;
	public final String referrer;
	public final String osName;
	public final String osVersion;
	public final String dpi;
	public final String screenSize;

	/**
	 * Every field except androidAdvertising is filled before the constructor returns.
	 * androidAdvertising stays null until the background lookup posts its result.
	 */
	public ClientInformation(Context context) {
		macAddresses = getMacAddresses(context);
		androidId = getAndroidId(context);
		imei = getImei(context);
		fbMobileCookie = getFbMobileCookie(context);
		uuid = getUuid(context);
		hardwareVersion = getHardwareVersion();
		osName = getOsName();
		// Always the empty string; the OS release string goes into osName instead.
		osVersion = "";
		referrer = getReferrer(context);
		dpi = getDeviceDPI(context);
		screenSize = getDeviceScreenSize(context);

		// The advertising ID lookup blocks, so it runs off the main thread. onPostExecute stores
		// the result on the main thread, and the result is null when Play services fail.
		new AsyncTask<Context, Void, String>() {

			@Override
			protected String doInBackground(Context... params) {
				return getAdvertisingId(params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				setAdvertisingId(result);
			}

		}.execute(context);
	}

	/**
	 * This method gets this phone's mac address.
	 */
	private String[] getMacAddresses(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String addr = wm.getConnectionInfo().getMacAddress();
		// The array always has exactly one element.
		String[] addrs = { addr };
		return addrs;
	}

	/**
	 * Gets the android ID from the device.
	 */
	private String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id;
	}

	/**
	 * Get a string that represents the phone's IMEI
	 */
	private String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tm.getDeviceId();
		return id;
	}

	/**
	 * Get a string that represents the phone's Google Play advertising ID, or
	 * null if it is not available.
	 */
	private String getAdvertisingId(Context context) {
		String id = null;
		try {
			AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			id = advertisingInfo.getId();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		}
		return id;
	}

	private void setAdvertisingId(String advertisingId) {
		this.androidAdvertising = advertisingId;
	}

	private String getFbMobileCookie(Context context) {
		String ATTRIBUTION_ID_COLUMN_NAME = "aid";
		Uri ATTRIBUTION_ID_CONTENT_URI = Uri
				.parse("content://com.facebook.katana.provider.AttributionIdProvider");
		String[] projection = { ATTRIBUTION_ID_COLUMN_NAME };

		ContentResolver contentResolver = context.getContentResolver();
		Cursor c = null;

		try {
			c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
			// A missing provider gives a null cursor, and an empty result gives no first row; both
			// yield null.
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			return c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
		} catch (IllegalStateException ise) {
			// No-op.
			return null;
		} catch (SecurityException se) {
			// No-op.
			return null;
		} finally {
			// Runs on every path, including the early returns, so the cursor is never left open.
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Gets identifying information about the OS
	 */
	private static String getOsName() {
		return Build.VERSION.RELEASE;
	}

	private static String getOsVersion() {
		return Build.VERSION.CODENAME;
	}

	/**
	 * Gets the Model and Manufacturer (hardware) into a single string.
	 */
	private static String getHardwareVersion() {
		// Format is "MODEL|MANUFACTURER".
		String s = Build.MODEL + "|" + Build.MANUFACTURER;
		return s;
	}

	private static String getReferrer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// This is "" until ApeCampaignTrackingReceiver has stored a referrer.
		String referrerString = prefs.getString(PREFS_REFERRER, "");
		return referrerString;
	}

	/**
	 * A device UUID. It is derived from the android ID and the IMEI (phone ID);
	 * if neither is available, a random UUID stored in the preferences is used.
	 */
	private String getUuid(Context context) {
		// The same IDs give the same UUID on every run. The random fallback is persisted, so it
		// stays stable until the preferences are cleared.
		String androidId = getAndroidId(context);
		String imei = getImei(context);
		String id;
		if (androidId == null && imei == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id == null) {
				// Generate a random ID once and persist it.
				id = UUID.randomUUID().toString();
				prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
			}
		} else if (androidId != null && imei != null) {
			// Argument order matters: androidId comes first, then imei.
			id = UuidFromStrings(androidId, imei);
		} else if (androidId != null) {
			id = UuidFromStrings(androidId);
		} else
		{
			id = UuidFromStrings(imei);
		}
		return id;
	}

	/**
	 * Takes one or more strings and generates a constant UUID.
	 */
	private static String UuidFromStrings(String... stuff) {
		String uuid;
		StringBuilder sb = new StringBuilder();
		// Strings are joined with no separator, so ("ab","c") and ("a","bc") produce the same
		// UUID.
		for (String s : stuff) {
			sb.append(s);
		}
		try {
			// nameUUIDFromBytes is deterministic (version 3). The catch branch instead gives a
			// random UUID that differs on each call.
			uuid = UUID.nameUUIDFromBytes(sb.toString().getBytes("utf8")).toString();
		} catch (UnsupportedEncodingException e) {
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}

	/**
	 * Gets a very close approximation of the device's density. The strings it
	 * returns are the same we use for drawables
	 */
	private String getDeviceDPI(Context context) {
		String dpi = null;

		int density = context.getResources().getDisplayMetrics().densityDpi;
		// Each bound is inclusive: 160 gives "mdpi" and 161 gives "hdpi". Densities above 640
		// return null.
		if (density <= 120) {
			dpi = "ldpi";
		} else if (density <= 160) {
			dpi = "mdpi";
		} else if (density <= 240) {
			dpi = "hdpi";
		} else if (density <= 320) {
			dpi = "xhdpi";
		} else if (density <= 480) {
			dpi = "xxhdpi";
		} else if (density <= 640) {
			dpi = "xxxhdpi";
		}

		return dpi;
	}

	/**
	 * Gets the device's screen size. It uses the constants in configuration
	 * screen We use these strings to identify resources.
	 */
	private String getDeviceScreenSize(Context context) {
		String sizeStr = "screen_undefined";

		// Only the size bits are kept; the size constants grow with screen size, so >= checks pick
		// the largest match. Undefined (0) stays "screen_undefined".
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			sizeStr = "screen_xlarge";
		} else if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			sizeStr = "screen_large";
		} else if (size >= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			sizeStr = "screen_normal";
		} else if (size >= Configuration.SCREENLAYOUT_SIZE_SMALL) {
			sizeStr = "screen_small";
		}

		return sizeStr;
	}
}
