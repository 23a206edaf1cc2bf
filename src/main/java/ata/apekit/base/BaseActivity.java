package ata.apekit.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ata.apekit.app.ApeApp;

import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Injects itself from the application's object graph before the subclass's onCreate body runs,
 * and is registered on the bus while resumed.
 */
public class BaseActivity extends FragmentActivity {
    @Inject protected Bus bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((ApeApp) getApplication()).objectGraph().inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    protected void onPause() {
        bus.unregister(this);
        super.onPause();
    }
}
