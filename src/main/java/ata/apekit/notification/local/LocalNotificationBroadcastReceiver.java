package ata.apekit.notification.local;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * The abstract base class for local notifications handling. This receiver will
 * launch a Local Notification Intent Service (which should be extended by your
 * application) to handle a notification. See {@link LocalNotification}
 */
public abstract class LocalNotificationBroadcastReceiver extends
		WakefulBroadcastReceiver {
	/**
	 * {@inheritDoc}
	 */
	public void onReceive(Context context, Intent intent) {
		Log.v(this.getClass().getCanonicalName(),
				"Received Local Notification: " + intent);

		ComponentName comp = new ComponentName(context,
				getIntentService());
		// Start the service, keeping the device awake while it is launching.
		intent.setComponent(comp);
		startWakefulService(context, intent);
	}

	/**
	 * Gets the {@link LocalNotificationIntentService} that will be used by this
	 * BroadcastReceiever to process local notifications.
	 * 
	 * @return the intent service class that handles the notifications.
	 */
	protected abstract Class getIntentService();
}
