package ata.stingray.app.fragments.common;

import android.os.Bundle;

import ata.stingray.core.services.DialogManager;

/**
 * Base of the game's dialogs: a managed dialog without a title bar, so each layout draws its own
 * frame.
 */
public class BaseStyledDialogFragment extends DialogManager.ManagedDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }
}
