/*
 * Builds its view in code as a DarkSpeechBubbleView with a fixed HTML message and a single button.
 */
package ata.stingray.app.fragments.garage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.widget.DarkSpeechBubbleView;

/**
 * Tells the player there are no crates to open; the OK button closes it.
 */
public class GarageNoCratesDialogFragment extends BaseStyledDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DarkSpeechBubbleView bubble = new DarkSpeechBubbleView(inflater.getContext(), null);
        bubble.setHtmlMessage("You have no crates to open.<br>Win races to earn crates.");
        // The button label is the platform's localised OK string, so it follows the device
        // language.
        bubble.setButtonLabel(getString(android.R.string.ok));
        bubble.setAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
        return bubble;
    }
}
