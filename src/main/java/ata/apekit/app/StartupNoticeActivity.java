/*
 * Shows a startup notice read from the launch intent and hands control back to LoginManager once a
 * DismissedStartupNoticeEvent arrives on the Otto bus.
 */
package ata.apekit.app;

import android.os.Bundle;

import ata.apekit.R;
import ata.apekit.base.BaseActivity;
import ata.apekit.events.DismissedStartupNoticeEvent;
import ata.apekit.resources.StartupNotice;
import ata.apekit.services.LoginManager;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class StartupNoticeActivity extends BaseActivity {
  public static final String KEY_NOTICE = "key_notice";

  @Inject LoginManager loginManager;

  protected StartupNotice notice;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(getIntent() != null){
      // Reads the literal key_notice, the same value as KEY_NOTICE. notice stays null if the extra
      // is missing.
      notice = getIntent().getParcelableExtra("key_notice");
    }
    
    setContentView(R.layout.activity_startup_notice);
  }

  @SuppressWarnings("unused")
  @Subscribe
  public void onDismissed(DismissedStartupNoticeEvent ev){
    loginManager.finishStartupNotice(this);
  }
}
