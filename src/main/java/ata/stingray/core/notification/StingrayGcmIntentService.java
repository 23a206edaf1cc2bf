/*
 * Handles each incoming GCM message. It turns the Intent into a typed push notification through
 * NotificationFactory and passes it to NotificationUtils for display. Unlike the local
 * notification service, it does not check whether the app is active first.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;

import ata.apekit.notification.NotificationUtils;
import ata.apekit.notification.gcm.GcmIntentService;
import ata.apekit.notification.gcm.PushNotification;

/**
 * Called when a GCM message is sent by GCM. Create the notification here.
 *
 */
public class StingrayGcmIntentService extends GcmIntentService {

    public StingrayGcmIntentService() {
        // The simple class name is passed to the base service constructor.
        super(StingrayGcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {

        final PushNotification notification = NotificationFactory.pushNotification(context, intent);

        // NotificationFactory.pushNotification never returns null, so a notification object is
        // always passed here.
        NotificationUtils.generateNotification(context, notification);
    }
}
