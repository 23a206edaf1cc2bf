/*
 * Fragment that only inflates the car stats layout, with no logic or state of its own.
 */
package ata.stingray.app.fragments.garage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.apekit.base.BaseFragment;
import ata.stingray.R;

/**
 * This fragment shows the car stats layout.
 */
public class CarStatsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_stats, container, false);
    }
}
