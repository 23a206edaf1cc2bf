/*
 * Handles fired local notification Intents, showing them only when the app reports it is not
 * active. The typed notification is rebuilt through NotificationFactory.localNotification. When
 * the app's state cannot be read, the notification is shown anyway.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ata.apekit.notification.NotificationUtils;
import ata.apekit.notification.local.LocalNotification;
import ata.apekit.notification.local.LocalNotificationIntentService;
import ata.stingray.app.App;

public class StingrayLocalNotificationIntentService extends LocalNotificationIntentService {

    @Override
    protected void onMessage(final Context context, final Intent intent) {

        boolean showNotification = false;

        try {
            final App app = (App)context.getApplicationContext();
            final boolean isAppActive = app.isAppActive();
            // An active app suppresses the notification entirely; it is not queued for later.
            showNotification = !isAppActive;
        } catch (final Exception e) {
            Log.w(getClass().getCanonicalName(), "Cannot get state of app, showing local notification anyway.", e);
            // This covers any failure, such as the application context not being an App.
            showNotification = true; // safer to show
        }

        if (showNotification) {
            // May be null for unrecognised local types, and it is passed on unchecked.
            final LocalNotification notification = NotificationFactory.localNotification(context, intent);

            NotificationUtils.generateNotification(context, notification);
        }
    }
}
