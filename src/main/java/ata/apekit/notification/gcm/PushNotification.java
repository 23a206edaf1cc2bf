package ata.apekit.notification.gcm;

import android.content.Context;
import android.content.Intent;

import ata.apekit.notification.Notification;

import java.util.Date;

/**
 * A notification received from GCM. The message text is the payload's "message" value; the
 * time is when it arrived.
 */
public abstract class PushNotification extends Notification {
	public static final String PROPERTY_MESSAGE = "message";

	protected PushNotification(Context context, Intent intent) {
		super(intent.getStringExtra(PROPERTY_MESSAGE), new Date());
	}
}
