/*
 * Runs the account setup shown after a login that returned no access token. It starts either the
 * user-creation step or the avatar step, based on the saved state. A LoginEvent creates the main
 * account, stores its access token and returns it as the authenticator result. It then switches to
 * the avatar step for the returned username. A TutorialFinishedEvent completes login, and loading
 * events show or hide the loading widget.
 */
package ata.stingray.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ata.apekit.auth.AccountsGeneral;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.services.LoginManager;
import ata.apekit.tutorial.BaseTutorialActivity;
import ata.stingray.R;
import ata.stingray.app.fragments.tutorial.CreateUserFragment;
import ata.stingray.app.fragments.tutorial.RegistrationAvatarFragment;
import ata.stingray.core.events.client.LoginEvent;
import ata.stingray.core.events.client.TutorialFinishedEvent;
import ata.stingray.core.services.ResetManager;
import ata.stingray.widget.LoadingView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class TutorialActivity extends BaseTutorialActivity {

    public static final String STATE_CURRENT_FRAGMENT = "state_current_fragment";
    public static final String STATE_SELECTED_USERNAME = "state_selected_username";

    @InjectView(R.id.loading_widget)
    LoadingView loadingView;

    @Inject
    LoginManager loginManager;
    @Inject
    AccountsGeneral mAccountsGeneral;
    @Inject
    ResetManager resetManager;

    /**
     * Restored from saved state; when the container is empty it picks whether the user-creation or
     * the avatar fragment is added.
     */
    protected String currentState = CreateUserFragment.TAG;
    protected String selectedUsername = null;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

       if (savedInstanceState != null) {
          if (savedInstanceState.containsKey(STATE_CURRENT_FRAGMENT)) currentState = savedInstanceState.getString(STATE_CURRENT_FRAGMENT);
          if (savedInstanceState.containsKey(STATE_SELECTED_USERNAME)) selectedUsername = savedInstanceState.getString(STATE_SELECTED_USERNAME);
       }

       // After recreation the fragment manager restores the existing fragment, so a new one is
       // added only when the container is empty, which avoids duplicates.
       if (getSupportFragmentManager().findFragmentById(R.id.tutorial_container) == null) {
          Fragment fragment;
          if (CreateUserFragment.TAG.equals(currentState)) {
             fragment = new CreateUserFragment();
             // Passes on the extras from the launching intent, such as the account, refresh token
             // and auth intent that AuthenticatorActivity put there.
             fragment.setArguments(getIntent().getExtras());
          } else {
             fragment = RegistrationAvatarFragment.newInstance(selectedUsername);
          }
          getSupportFragmentManager().beginTransaction()
                .add(R.id.tutorial_container, fragment).commit();
       }
       // Must follow setContentView so that loadingView can be found in the inflated layout.
       Views.inject(this);

       // Runs on every onCreate, including recreation after a configuration change.
       resetManager.resetData();
    }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putString(STATE_CURRENT_FRAGMENT, currentState);
      outState.putString(STATE_SELECTED_USERNAME, selectedUsername);
   }

    @Subscribe
    public void onLogin(LoginEvent event) {
       loginManager.processLoginPacket(event.result);

       // Create the actual account
       Account account = new Account("Main Account", mAccountsGeneral.getAccountType());
       // The access token from the packet authorizes a new account with a fixed name and the
       // shared account type.
       mAccountsGeneral.addAuthorization(account, event.result.accessToken);

       Bundle result = new Bundle();
       result.putString(AccountManager.KEY_AUTHTOKEN, event.result.accessToken);
       // Hands the token back through the inherited authenticator-result mechanism, so whoever
       // requested authentication receives it.
       setAccountAuthenticatorResult(result);

       // Kept in a field so that onSaveInstanceState can restore the avatar step with the same
       // username.
       selectedUsername = event.result.gameState.user.username;
       Fragment fragment = RegistrationAvatarFragment.newInstance(selectedUsername);
       getSupportFragmentManager().beginTransaction().replace(R.id.tutorial_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
       // Back presses are consumed
    }

    @Subscribe
    public void onTutorialFinished(TutorialFinishedEvent ev) {
       loginManager.finishLoginProcess(this);
    }

    @Subscribe
    public void onDisplayLoadingEvent(DisplayLoadingEvent ev) {
        // A display value of 0 shows the loading widget, and any other value hides it.
        if (ev.display == 0) {
            loadingView.show(false);
        } else {
            loadingView.hide(false);
        }
    }
}
