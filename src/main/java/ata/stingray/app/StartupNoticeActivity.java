package ata.stingray.app;

import android.os.Bundle;

import ata.apekit.events.DismissedStartupNoticeEvent;
import ata.stingray.app.fragments.common.StartupNoticeFragment;

import com.squareup.otto.Subscribe;

/**
 * The game's startup notice screen: shows the notice handed over by the login in a
 * StartupNoticeFragment.
 */
public class StartupNoticeActivity extends ata.apekit.app.StartupNoticeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && notice != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content,
                            StartupNoticeFragment.newInstance(notice.content, notice.url, notice.locked),
                            StartupNoticeFragment.TAG)
                    .commit();
        }
    }

    /**
     * Otto finds subscribers only among the registered class's own methods, so the dismissal the
     * base class waits for is subscribed here again.
     */
    @Override
    @Subscribe
    public void onDismissed(DismissedStartupNoticeEvent ev) {
        super.onDismissed(ev);
    }
}
