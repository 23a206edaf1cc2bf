package ata.stingray.app;

import android.os.Bundle;

import ata.stingray.app.fragments.common.StartupNoticeFragment;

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
}
