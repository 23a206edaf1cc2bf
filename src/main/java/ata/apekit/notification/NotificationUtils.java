package ata.apekit.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

/**
 * Shows notifications in the status bar, honouring the user's setting, and counts the unread
 * ones of each kind (Notification.getPrefString) until the game is opened.
 */
public class NotificationUtils {
	private static final String PREFERENCES = "ata.apekit.notification";
	private static final String KEY_ENABLED = "notifications_enabled";
	private static final String KEY_UNREAD_PREFIX = "unread_";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void setNotificationEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(KEY_ENABLED, enabled).commit();
	}

	/**
	 * Shows the notification unless notifications are switched off. Opening it launches the app,
	 * which then follows the notification's own intent, if any.
	 */
	public static void generateNotification(Context context, Notification notification) {
		SharedPreferences prefs = prefs(context);
		if (!prefs.getBoolean(KEY_ENABLED, true))
			return;

		String unreadKey = KEY_UNREAD_PREFIX + notification.getPrefString();
		int unread = prefs.getInt(unreadKey, 0) + 1;
		prefs.edit().putInt(unreadKey, unread).commit();

		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Intent target = notification.getIntent(context);
		if (target != null)
			launchIntent.putExtra("intent", target);
		PendingIntent contentIntent = PendingIntent.getActivity(context, notification.getNotificationId(),
				launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(notification.getIconRes())
				.setLargeIcon(notification.getLargeIcon(context))
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getMessage())
				.setWhen(notification.getDate().getTime())
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (unread > 1)
			builder.setNumber(unread);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notification.getNotificationTag(), notification.getNotificationId(), builder.build());
	}

	/** Removes every shown notification and forgets the unread counts. */
	public static void clearNotifications(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		clearAllUnreadCounts(context);
	}

	public static void clearAllUnreadCounts(Context context) {
		SharedPreferences prefs = prefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(KEY_UNREAD_PREFIX))
				editor.remove(key);
		}
		editor.commit();
	}
}
