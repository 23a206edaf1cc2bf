/*
 * Local notification receiver that returns StingrayLocalNotificationIntentService as the service
 * class for the base receiver.
 */
package ata.stingray.core.notification;

import ata.apekit.notification.local.LocalNotificationBroadcastReceiver;

public class StingrayLocalNotificationBroadcastReceiver extends LocalNotificationBroadcastReceiver {

    @Override
    protected Class getIntentService() {
        return StingrayLocalNotificationIntentService.class;
    }
}
