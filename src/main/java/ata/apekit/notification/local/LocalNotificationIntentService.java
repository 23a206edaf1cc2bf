package ata.apekit.notification.local;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * This IntentService is used to handle local notifications. It is started when
 * a LocalNotificationBroadcastReceiver gets an Intent, completes the wake lock
 * created by that receiver
 * 
 */
public abstract class LocalNotificationIntentService extends IntentService {
	public LocalNotificationIntentService() {
		super(LocalNotificationIntentService.class.getSimpleName());
	}

	public LocalNotificationIntentService(String name) {
		super(name);
	}

	/**
	 * This method is called when the LocalNotificationIntentService starts. It
	 * immediately calls abstract method onMessage() and then completes the wake
	 * full that was created by the BrodcastReceiver.
	 * 
	 * @parm intent Intent passed from the Broadcast Receiver.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		this.onMessage(this, intent);

		LocalNotificationBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * This method is called by the onHandleIntent(Intent intent) method of this
	 * LocalNotificiationIntentService. This method should be implemented by the
	 * class extending the LocalNotificationIntentService to specify actions that
	 * should be taken for incoming local notifications.
	 * 
	 * @param context
	 *            the LocalNotificiationIntentService
	 * @param intent
	 *            the Intent passed from the Broadcast Receiver
	 */
	protected abstract void onMessage(Context context, Intent intent);
}
