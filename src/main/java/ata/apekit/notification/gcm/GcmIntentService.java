package ata.apekit.notification.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles the messages GcmBroadcastReceiver passes on: plain messages go to onMessage; deletion
 * and send-error notices are dropped. Then the receiver's wake lock is released.
 */
public abstract class GcmIntentService extends IntentService {
	public GcmIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
		if (intent.getExtras() != null && !intent.getExtras().isEmpty()
				&& GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			onMessage(this, intent);
		}
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	protected abstract void onMessage(Context context, Intent intent);
}
