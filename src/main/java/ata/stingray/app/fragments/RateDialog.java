package ata.stingray.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.events.client.DismissAllDialogsEvent;

import com.squareup.otto.Subscribe;

/**
 * Follow-up of AppRaterDialog for a player who enjoys the game: asks for a rating and opens the
 * game's store page.
 */
public class RateDialog extends BaseStyledDialogFragment {

    public final static String TAG = RateDialog.class.getCanonicalName();

    public static RateDialog newInstance() {
        return new RateDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_rate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.dialog_rate_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateButton();
            }
        });
        view.findViewById(R.id.dialog_rate_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void onRateButton() {
        String packageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
                // No store and no browser: nothing to open.
            }
        }
        dismiss();
    }

    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        dismiss();
    }
}
