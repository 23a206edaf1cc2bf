package ata.apekit.notification.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ata.apekit.util.Metadata;

import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This manager is used to schedule Local Notifications on the device. Local
 * notifications are messages that are shown to a user on a device at a specific
 * time.
 * 
 * This manager reduces boiler plate code needed to schedule notifications on an
 * Android device.
 */
@Singleton
public class LocalNotificationManager {
	protected Context context;
	
	@Inject
	public LocalNotificationManager(Context context) {
		this.context = context;
	}

	/**
	 * Schedules a one time execution of the local notification. See {@link LocalNotification}
	 * 
	 * @param notification the notification to be sent.
	 */
	public void schedule(LocalNotification notification) {
		this.schedule(notification, 0);
	}

	/**
	 * 
	 * Schedules a local notification, repeating if repeatInterval > 0.
	 * 
	 * @param notification the notification to be scheudled.
	 * @param repeatInterval the time in milliseconds to wait between scheduled executions.
	 */
	public void schedule(LocalNotification notification, long repeatInterval) {
		Intent notificationIntent = notification.toIntent();
		PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(
				this.context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Date when = notification.getOriginalDate();

		AlarmManager alarmManager = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);

		if (repeatInterval > 0) {
			alarmManager.setInexactRepeating(AlarmManager.RTC,
					when.getTime(), repeatInterval, notificationPendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC, when.getTime(),
					notificationPendingIntent);
		}
		
		if(Metadata.DEBUG){
			Log.v( this.getClass().getCanonicalName(), "Scheduling local notification at "+when +" type: "+notification.getType()+" title: "+notification.getTitle()+" message: "+notification.getMessage()+" action: "+notification.getAction());
		}
	}

	/**
	 * Cancels a scheduled local notification
	 * 
	 * @param notification the notification that should no longer be sent.
	 */
	public void cancel(LocalNotification notification) {
		Intent notificationIntent = notification.toIntent();
		PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(
				this.context, 0, notificationIntent, 0);

		notificationPendingIntent.cancel();
		AlarmManager alarmManager = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(notificationPendingIntent);
		
		if(Metadata.DEBUG){
			Log.v( this.getClass().getCanonicalName(), "Canceled local notification: "+" type: "+notification.getType()+" title: "+notification.getTitle()+" message: "+notification.getMessage());
		}
	}
}
