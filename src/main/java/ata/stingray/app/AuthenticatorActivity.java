/*
 * Signs in with a temporary login each time the screen resumes and posts the outcome on the
 * inherited event bus as a LoginEvent or LoginFailedEvent. The subscriber methods then react. A
 * success stores the refresh token as account authentication. If an access token came back, login
 * is finished here. Otherwise the account, the refresh token and the caller's auth intent are
 * handed to TutorialActivity. A failure removes the top back-stack entry and shows the server's
 * message in the loading fragment.
 */
package ata.stingray.app;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import ata.apekit.auth.AccountsGeneral;
import ata.apekit.auth.AuthWrapper;
import ata.apekit.base.BaseAccountAuthenticatorActivity;
import ata.apekit.events.LoginFailedEvent;
import ata.apekit.requests.LoginRequestFactory;
import ata.apekit.services.LoginManager;
import ata.apekit.util.ApeUtility;
import ata.stingray.R;
import ata.stingray.app.fragments.auth.LoadingFragment;
import ata.stingray.core.events.client.LoginEvent;
import ata.stingray.core.resources.StingrayLoginPacket;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AuthenticatorActivity extends BaseAccountAuthenticatorActivity {

    @Inject
    AuthWrapper mAuthWrapper;
    @Inject
    ApeUtility mApeUtility;
    @Inject
    AccountsGeneral mAccountsGeneral;
    @Inject
    LoginRequestFactory mLoginRequestFactory;
    @Inject
	LoginManager mLoginManager;

	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.activity_authenticator);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Because this runs in onResume and not onCreate, every return to this screen sends a new
		// temporary login request.
		LoginRequestFactory.LoginRequest temporaryLogin = mLoginRequestFactory.forTemporary();
		mAuthWrapper.login(temporaryLogin, new Callback<StingrayLoginPacket>() {
			@Override
			public void success(StingrayLoginPacket loginPacket, Response response) {
				bus.post(new LoginEvent(loginPacket, response));
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				bus.post(new LoginFailedEvent(retrofitError));
			}
		});
	}

	@Subscribe
	public void onLogin(LoginEvent event) {
        mLoginManager.processLoginPacket(event.result);
        Account account = mAccountsGeneral.addAuthentication(event.result.refreshToken);
        // A null access token means the account is not yet authorized, so the user is sent through
        // the tutorial to finish setting it up.
        if (event.result.accessToken != null) {
            mAccountsGeneral.addAuthorization(account, event.result.accessToken);
            mLoginManager.finishLoginProcess(this);
        } else {
            Intent tutorialIntent = new Intent(getBaseContext(), TutorialActivity.class);
            tutorialIntent.putExtra("ata.apekit.auth.account", account);
            tutorialIntent.putExtra("refresh_token", event.result.refreshToken);
            // The caller's auth intent is forwarded unchanged, so TutorialActivity can report back
            // to whoever started authentication.
            tutorialIntent.putExtra("ata.apekit.auth.intent",
                    (Parcelable) getIntent().getParcelableExtra("ata.apekit.auth.intent"));
            startActivity(tutorialIntent);
            finish();
        }
	}

	@Subscribe
	public void onLoginFailed(LoginFailedEvent event) {
        // The pop is guarded so an empty back stack is left alone; the message is then routed to
        // the loading fragment through the bus.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
		    getSupportFragmentManager().popBackStack();
        }
        final String error = mApeUtility.getServerExceptionString(event.error, "Login failed");
        bus.post(new LoadingFragment.UpdateMessageEvent(error));
	}

    @Override
    public void onBackPressed() {
        // Back presses are consumed
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
