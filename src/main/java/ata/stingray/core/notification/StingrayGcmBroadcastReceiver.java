/*
 * GCM broadcast receiver whose only customisation is returning StingrayGcmIntentService as the
 * service class for the base receiver.
 */
package ata.stingray.core.notification;

import ata.apekit.notification.gcm.GcmBroadcastReceiver;

public class StingrayGcmBroadcastReceiver extends GcmBroadcastReceiver {
    @Override
    protected Class getIntentService() {
        return StingrayGcmIntentService.class;
    }
}
