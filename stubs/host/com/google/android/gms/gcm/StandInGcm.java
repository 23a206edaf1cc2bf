// Stand-in for the GCM servers' side: sends a push message to the app as GCM would deliver it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StandInGcm {
    /** Broadcasts data (string values, e.g. "type", "message") to the app's GCM receiver. */
    public static void send(Context context, Bundle data) {
        Intent intent = new Intent(GoogleCloudMessaging.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }
}
