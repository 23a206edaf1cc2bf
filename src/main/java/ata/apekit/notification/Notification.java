package ata.apekit.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Date;

/**
 * A message shown in the status bar, local or pushed. NotificationUtils turns it into a system
 * notification.
 */
public abstract class Notification {
	protected String message;
	protected Date timestamp;

	protected Notification(String message, Date timestamp) {
		this.message = message;
		this.timestamp = timestamp;
	}

	/** The kind of notification; subclasses define the values. */
	public abstract int getType();

	public abstract int getIconRes();

	public abstract CharSequence getTitle();

	public CharSequence getMessage() {
		return message;
	}

	/**
	 * The key under which notifications of this kind count their unread ones.
	 */
	public abstract String getPrefString();

	/**
	 * What opening the notification leads to once the app has launched, or null for just the
	 * app.
	 */
	public abstract Intent getIntent(Context context);

	/** Notifications with the same tag and id replace each other. */
	public String getNotificationTag() {
		return getPrefString();
	}

	public int getNotificationId() {
		return 0;
	}

	/** The time shown on the notification. */
	public Date getDate() {
		return timestamp;
	}

	/** The time the notification was created or scheduled for. */
	public Date getOriginalDate() {
		return timestamp;
	}

	public Bitmap getLargeIcon(Context context) {
		return null;
	}
}
