/*
 * Base for list fragments that listen on the shared bus. The bus field is filled by casting the
 * host's application to ApeApp, so the fragment needs that application class. Each registration in
 * onResume is undone in onPause, before the superclass call.
 */
package ata.apekit.base;

import android.app.Activity;
import android.support.v4.app.ListFragment;

import ata.apekit.app.ApeApp;

import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Injected when attached (before onCreate) and registered on the bus while resumed.
 */
public class BaseListFragment extends ListFragment {
    @Inject protected Bus bus;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ApeApp) activity.getApplication()).objectGraph().inject(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }
}
