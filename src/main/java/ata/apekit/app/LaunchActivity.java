/*
 * Records the intent the app was launched to forward and decides how login proceeds. onCreate
 * stores the nested intent extra named intent in LaunchManager, or clears it. attemptLogin resumes
 * a cached session when LoginManager and AccountsGeneral both report one. Otherwise, or if
 * resuming fails, it starts the authentication flow, which first clears the existing auth state.
 */
package ata.apekit.app;

import android.content.Intent;
import android.os.Bundle;

import ata.apekit.auth.AccountsGeneral;
import ata.apekit.auth.AuthWrapper;
import ata.apekit.base.BaseActivity;
import ata.apekit.resources.LoginPacket;
import ata.apekit.services.LaunchManager;
import ata.apekit.services.LoginManager;
import ata.apekit.util.ApeLog;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LaunchActivity extends BaseActivity {
  private static final String TAG = LaunchActivity.class.getCanonicalName();

  @Inject AuthWrapper mAuthWrapper;
  @Inject LoginManager mLoginManager;
  @Inject AccountsGeneral mAccountsGeneral;
  @Inject LaunchManager mLaunchManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Setting this activity's class loader on the nested intent lets custom parcelables in its
    // extras be unparceled. Clearing it otherwise keeps an earlier launch's intent from being
    // reused.
    if(getIntent() != null && getIntent().getParcelableExtra("intent") != null){
      Intent launchIntent = getIntent().getParcelableExtra("intent");
      launchIntent.setExtrasClassLoader(this.getClassLoader());
      mLaunchManager.setLastLaunchIntent(launchIntent);
    }else{
      mLaunchManager.setLastLaunchIntent(null);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Attempt to auto-login with any cached auth data. If this process fails,
   * or the user is not currently logged in, start the authentication flow
   * so that the user can log in.
   */
  protected void attemptLogin(){
    if ((mLoginManager.isLoggedIn()) && mAccountsGeneral.isAuthenticated()) {
      ApeLog.log(getClass().getName() + " Attempt resume connection");
      // The callback runs later. Success processes the login packet and finishes login from this
      // activity, while failure falls back to the full authentication flow.
      mAuthWrapper.resumeConnection(new Callback<LoginPacket>() {
        @Override
        public void success(LoginPacket loginPacket, Response response) {
          ApeLog.log(getClass().getName()	+ " Successful resume connection");
          mLoginManager.processLoginPacket(loginPacket);
          mLoginManager.finishLoginProcess(LaunchActivity.this);
        }
        @Override
        public void failure(RetrofitError error) {
          ApeLog.log(getClass().getName()
              + " Failed resume connection. Starting auth flow");
          startAuthenticationFlow();
        }
      });
    } else {
      startAuthenticationFlow();
    }
  }

  /**
   * Started when user is not currently logged in.
   */
  protected void startAuthenticationFlow(){
    // Stored authorization is invalidated and login state reset before the flow starts, so nothing
    // from the old session carries over. The game intent is passed to the flow.
    mAccountsGeneral.invalidateAuthorization(mAccountsGeneral.getAccountType());
    mLoginManager.reset();
    mAccountsGeneral.startAuthenticationFlow(this, mLoginManager.getGameIntent());
  }
}
