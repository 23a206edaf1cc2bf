/*
 * Stores this device's GCM registration id in private shared preferences, together with the app
 * version code it was obtained under. isGcmRegistered answers from those two stored values.
 * registerGcm obtains a new id on a background thread and stores both, and
 * clearGcmRegistrationToken removes both. Because registration finishes later, isGcmRegistered
 * stays false until the background task has committed.
 */
package ata.apekit.notification.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import ata.apekit.util.Metadata;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps this device's GCM registration id. An id counts only for the app version that got it,
 * since an update may invalidate it.
 */
@Singleton
public class PushNotificationManager {
	private static final String TAG = PushNotificationManager.class.getSimpleName();
	private static final String PREFERENCES = "ata.apekit.gcm";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_APP_VERSION = "app_version";

	private final Context context;
	private final Metadata metadata;

	@Inject
	public PushNotificationManager(Context context, Metadata metadata) {
		this.context = context;
		this.metadata = metadata;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private int getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isGcmRegistered() {
		// Registered means an id is stored and the stored version equals the installed one; the
		// default Integer.MIN_VALUE for a missing version fails the comparison, and after an
		// update from versionCode 4 to 5 this returns false until registerGcm runs again.
		return prefs().getString(KEY_REGISTRATION_ID, null) != null
				&& prefs().getInt(KEY_APP_VERSION, Integer.MIN_VALUE) == getAppVersion();
	}

	/**
	 * Registers with GCM in the background under the manifest's sender id and stores the id.
	 */
	public void registerGcm() {
		final String senderId = metadata.getString(Metadata.GCM_SENDER_ID);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// register blocks on the network, which is why it runs in doInBackground; an
					// IOException leaves the previously stored values untouched.
					String registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
					// Id and version go into one commit, so they are written together.
					prefs().edit()
							.putString(KEY_REGISTRATION_ID, registrationId)
							.putInt(KEY_APP_VERSION, getAppVersion())
							.commit();
				} catch (IOException e) {
					Log.w(TAG, "GCM registration failed", e);
				}
				return null;
			}
		}.execute();
	}

	public void clearGcmRegistrationToken() {
		prefs().edit().remove(KEY_REGISTRATION_ID).remove(KEY_APP_VERSION).commit();
	}
}
