package ata.apekit.notification.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives GCM messages and hands each to the app's {@link GcmIntentService}, keeping the device
 * awake until the service has handled it.
 */
public abstract class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(this.getClass().getCanonicalName(), "Received GCM message: " + intent);

		ComponentName comp = new ComponentName(context, getIntentService());
		intent.setComponent(comp);
		startWakefulService(context, intent);
	}

	/**
	 * The GcmIntentService that handles the messages.
	 */
	protected abstract Class getIntentService();
}
