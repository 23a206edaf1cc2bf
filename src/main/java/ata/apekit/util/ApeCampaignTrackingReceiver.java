/*
 * Receives install-referrer broadcasts and saves the "referrer" extra into the device-information
 * preferences, where ClientInformation reads it back as the referrer. It then hands the same
 * intent to the Google Analytics CampaignTrackingReceiver.
 */
package ata.apekit.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ApeCampaignTrackingReceiver extends BroadcastReceiver {

	protected CampaignTrackingReceiver receiver;

    public ApeCampaignTrackingReceiver() {
        receiver = new CampaignTrackingReceiver();
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
            // An intent with no extras bundle throws NullPointerException here. It is swallowed so
            // that the forward below still runs.
            String referrerString = intent.getExtras().getString("referrer");

            // Store the referrerString.
            SharedPreferences prefs = context.getSharedPreferences(ClientInformation.PREFS_FILE, Context.MODE_PRIVATE);
            prefs.edit().putString(ClientInformation.PREFS_REFERRER, referrerString).commit();
		} catch (NullPointerException npe) {
            // No action.
        }
        // Forwarded after storing, whether or not the store succeeded.
        receiver.onReceive(context, intent);
	}
}
