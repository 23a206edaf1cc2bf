package ata.apekit.notification.local;

import android.content.Context;
import android.content.Intent;

import ata.apekit.notification.Notification;

import java.util.Date;

/**
 * 
 * This class is used to model local notifications that are received by the
 * device.
 * 
 */
public abstract class LocalNotification extends Notification {
	public static final String PROPERTY_TYPE = "type";
	public static final String PROPERTY_MESSAGE = "message";
	public static final String PROPERTY_TIMESTAMP = "timestamp";

	protected LocalNotification(Context c, Intent intent) {
		super(intent.getStringExtra(PROPERTY_MESSAGE), new Date(
				intent.getLongExtra(PROPERTY_TIMESTAMP, new Date().getTime())));
	}

	protected LocalNotification(String message, Date originalDate) {
		super(message, originalDate);
	}

	/**
	 * Converts LocalNotification instance to an Intent that can be used by a
	 * BroadcastReceiver to deliver the notification message.
	 * 
	 * @return an intent representing the LocalNotification.
	 */
	public Intent toIntent() {
		Intent intent = new Intent();
		intent.setAction(this.getAction());
		intent.putExtra(PROPERTY_TYPE, this.getType());
		intent.putExtra(PROPERTY_MESSAGE, message);
		intent.putExtra(PROPERTY_TIMESTAMP, timestamp.getTime());
		return intent;
	}

	/**
	 * Gets the action associated with this notification.
	 * 
	 * @return the intent action associated with the notification.
	 */
	public abstract String getAction();

}
