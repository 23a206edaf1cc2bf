// Stand-in for the GCM servers' side: delivers a push message to the app's GCM receiver as GCM would.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

public class StandInGcm {
    /**
     * Hands data (string values, e.g. "type", "message") to every receiver of the app's manifest
     * that takes GCM messages. Robolectric registers no manifest receivers, so they are called
     * directly.
     */
    public static void send(Context context, Bundle data) throws ReflectiveOperationException {
        Intent intent = new Intent(GoogleCloudMessaging.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtras(data);
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
            receiver.onReceive(context, new Intent(intent));
        }
    }
}
