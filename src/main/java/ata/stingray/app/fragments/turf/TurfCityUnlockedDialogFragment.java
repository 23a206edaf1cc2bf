/*
 * Shows the city-unlocked notice as a styled dialog that only inflates a fixed layout, with no
 * arguments, state or handlers of its own.
 */
package ata.stingray.app.fragments.turf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;

public class TurfCityUnlockedDialogFragment extends BaseStyledDialogFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_turf_city_unlocked, container, false);
    }
}
