/*
 * Shows a speech-bubble dialog whose RATE button opens the store listing for this app's own
 * package and then closes the dialog. It also closes when a DismissAllDialogsEvent reaches
 * onDismissAllDialogs.
 */
package ata.stingray.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.widget.DarkSpeechBubbleView;

import com.squareup.otto.Subscribe;

/**
 * Follow-up of AppRaterDialog for a player who enjoys the game: asks for a rating and opens the
 * game's store page. Cancelling the dialog (back or a tap outside) means "later".
 */
public class RateDialog extends BaseStyledDialogFragment {

    public final static String TAG = RateDialog.class.getCanonicalName();

    public static RateDialog newInstance() {
        return new RateDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DarkSpeechBubbleView bubble = new DarkSpeechBubbleView(inflater.getContext(), null);
        bubble.setHtmlMessage("Glad you enjoy the game!<br>Would you rate it in the store?");
        bubble.setButtonLabel("RATE");
        bubble.setAction(new Runnable() {
            @Override
            public void run() {
                openStorePage();
                // The dialog closes even when neither store link could be opened.
                dismiss();
            }
        });
        return bubble;
    }

    private void openStorePage() {
        String packageName = getActivity().getPackageName();
        try {
            // Tries the store app's market: link first, and only if no activity handles it falls
            // back to the web listing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
                // No store and no browser: nothing to open.
            }
        }
    }

    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        dismiss();
    }
}
