package ata.stingray.app.fragments.garage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;

/**
 * Tells the player there are no crates to open; the OK button closes it.
 */
public class GarageNoCratesDialogFragment extends BaseStyledDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_garage_no_crates, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.dialog_garage_no_crates_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
