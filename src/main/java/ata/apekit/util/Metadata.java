/*
 * Reads required configuration strings from the application's manifest meta-data, keyed by the
 * constants below. It also holds process-wide static flags and production pin values.
 */
package ata.apekit.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import javax.inject.Inject;

public class Metadata {
	public static final String BASE_URL = "ata.apekit.BaseUrl";
	public static final String WEBSOCKET_URL = "ata.apekit.WebsocketUrl";
	public static final String GPLUS_CLIENT_ID = "ata.apekit.GplusClientId";
	public static final String GCM_SENDER_ID = "ata.apekit.GcmSenderId";
	public static final String FORUM_URL = "ata.apekit.ForumUrl";

    public static boolean DEBUG = false;
	public static boolean BYPASS_SSL_VALIDATION = false;
    public static boolean USE_DOLBY_AUDIO_PROCESSING = false;

    public static final String[] PRODUCTION_PINS = new String[]{
        "eee59f1e2aa544c3cb2543a69a5bd46a25bcbb8e",
        "5e39cc4bb050663a81ff010cf8ed12d77e787d5b"
    };
	
	private final Context mContext;

	@Inject
	public Metadata(Context context) {
		mContext = context;
	}

	/**
	 * Fails fast: a missing bundle or an undeclared key throws, so callers never get null. For
	 * example, getString(BASE_URL) throws unless the manifest declares ata.apekit.BaseUrl.
	 */
	public String getString(String key) {
		Bundle metadata = getBundle();
		String val = metadata == null ? null : metadata.getString(key);
		if(val == null)
			throw new RuntimeException("AndroidManifest.xml must declare " + key +".");
		return val;
	}

	protected Bundle getBundle() {
		try {
			// GET_META_DATA is needed, otherwise metaData is not filled in. NameNotFoundException
			// is rethrown unchecked.
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			return ai.metaData;

		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
