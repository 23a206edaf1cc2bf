/*
 * Connects Android's AccountManager with the shared AuthorizationHeader for a single account named
 * ACCOUNT_NAME, whose type is the app's package name. The refresh token is stored as the account
 * password and the access token as an auth token of type DEFAULT_AUTH_TYPE, mirrored into the
 * header, and isAuthenticated only checks the header. startAuthenticationFlow finds matching
 * accounts asynchronously and then either requests a token or adds an account.
 * OnAccountManagerComplete either launches the authenticator's login screen or adopts the returned
 * token and finishes login.
 */
package ata.apekit.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ata.apekit.requests.AuthorizationHeader;
import ata.apekit.services.LoginManager;
import ata.apekit.util.ApeLog;
import ata.apekit.util.Metadata;

import java.io.IOException;

import javax.inject.Inject;

public class AccountsGeneral {

    /**
     * Because the account type is the package name, new Account(ACCOUNT_NAME, getAccountType())
     * rebuilds the same account identity in each method.
     */
    public static final String ACCOUNT_NAME = "Main Account";
    public static final String DEFAULT_AUTH_TYPE = "first_party_client";
    /**
     * The scope holds the same single string as the auth type.
     */
    public static final String[] DEFAULT_SCOPE = new String[]{DEFAULT_AUTH_TYPE};

    private final Context mContext;
    private final AccountManager mAccountManager;
    private final Metadata mMetadata;
    private final AuthorizationHeader mAuthorizationHeader;
    private final LoginManager mLoginManager;

    @Inject
    public AccountsGeneral(Context context, AccountManager accountManager, Metadata metadata, AuthorizationHeader authorizationHeaderd, LoginManager loginManager) {
        this.mContext = context;
        this.mAccountManager = accountManager;
        this.mMetadata = metadata;
        this.mAuthorizationHeader = authorizationHeaderd;
        this.mLoginManager = loginManager;

        // Restores a cached access token at construction. peekAuthToken only reads the cache,
        // never prompting or contacting the authenticator, and when it returns null the header
        // stays without a token.
        if(!isAuthenticated()) {
            final Account account = new Account(ACCOUNT_NAME, getAccountType());
            final String existingAccessToken = mAccountManager.peekAuthToken(account, DEFAULT_AUTH_TYPE);
            if(existingAccessToken != null){
                authorizationHeaderd.setAccessToken(existingAccessToken);
            }
        }
    }

    public AuthorizationHeader getmAuthorizationHeader(){
        return mAuthorizationHeader;
    }

    public String getAccountType() {
        return mContext.getPackageName();
    }

    /**
     * Reads the ata.apekit.BaseUrl meta-data. It is used as the required account feature and
     * stored as "feature_url" user data, which ties accounts to a server.
     */
    public String getAccountFeature() {
        return mMetadata.getString("ata.apekit.BaseUrl");
    }

    public boolean isAuthenticated(){
        if (mAuthorizationHeader.getAccessToken() != null) {
            return true;
        }
        return false;
    }

    public Account addAuthentication(String refreshToken) {
        final Bundle userData = new Bundle();
        userData.putString("feature_url", getAccountFeature());
        final Account account = new Account(ACCOUNT_NAME, getAccountType());
        // addAccountExplicitly saves the refresh token as the account password along with the user
        // data.
        mAccountManager.addAccountExplicitly(account, refreshToken, userData);
        return account;
    }

    public void addAuthorization(Account account, String accessToken) {
        // Caching the token in AccountManager is what lets the constructor find it again through
        // peekAuthToken.
        mAccountManager.setAuthToken(account, DEFAULT_AUTH_TYPE, accessToken);
        mAuthorizationHeader.setAccessToken(accessToken);
    }

    public void invalidateAuthorization(String accountType) {
        final Account account = new Account(ACCOUNT_NAME, accountType);
        String accessToken = mAccountManager.peekAuthToken(account, DEFAULT_AUTH_TYPE);
        mAccountManager.invalidateAuthToken(getAccountType(), accessToken);
        // Clearing the header makes isAuthenticated return false.
        mAuthorizationHeader.setAccessToken(null);
    }

    public void startAuthenticationFlow(final Activity activity, Intent intent) {
        // Runs asynchronously, and with a null handler AccountManager delivers the callback on the
        // main thread.
        mAccountManager.getAccountsByTypeAndFeatures(getAccountType(), new String[]{getAccountFeature()}, new OnAccountsResultComplete(activity, intent), null);
    }

    /**
     * Receives the accounts that have the base-URL feature and moves on to either a token request
     * or account creation.
     */
    private class OnAccountsResultComplete implements AccountManagerCallback<Account[]> {

        private final Activity mActivity;
        private final Intent mIntent;

        public OnAccountsResultComplete(Activity activity, Intent intent) {
            mActivity = activity;
            mIntent = intent;
        }

        @Override
        public void run(AccountManagerFuture<Account[]> future) {
            try {
                Account[] accounts = future.getResult();
                // Only the first matching account is used. With none, addAccount is called with
                // the same feature, and both branches finish in OnAccountManagerComplete.
                if (accounts.length > 0) {
                    mAccountManager.getAuthToken(accounts[0], DEFAULT_AUTH_TYPE, false, new OnAccountManagerComplete(mActivity, mIntent), null);
                } else {
                    // With a null activity, AccountManager returns the authenticator's login
                    // intent under KEY_INTENT instead of starting it, so OnAccountManagerComplete
                    // launches it.
                    mAccountManager.addAccount(getAccountType(), DEFAULT_AUTH_TYPE, new String[]{getAccountFeature()}, null, null, new OnAccountManagerComplete(mActivity, mIntent), null);
                }
            } catch (OperationCanceledException e) {
                // Failures are only logged, so the flow stops there and the activity is not told.
                ApeLog.logException(e);
            } catch (IOException e) {
                ApeLog.logException(e);
            } catch (AuthenticatorException e) {
                ApeLog.logException(e);
            }
        }
    }

    private class OnAccountManagerComplete implements AccountManagerCallback<Bundle> {

        private final Intent mIntent;
        private final Activity mActivity;

        public OnAccountManagerComplete(Activity activity, Intent intent) {
            mIntent = intent;
            mActivity = activity;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                // KEY_INTENT means the authenticator needs the user. The original intent travels
                // as the "ata.apekit.auth.intent" extra so the login screen can return to it, and
                // the current activity is finished.
                if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                    Intent loginIntent = bundle.getParcelable(AccountManager.KEY_INTENT);
                    loginIntent.putExtra("ata.apekit.auth.intent", mIntent);
                    mActivity.startActivity(loginIntent);
                    mActivity.finish();
                } else {
                    // Invalidating removes the token from AccountManager's cache, so the next
                    // getAuthToken goes back to the authenticator, while the header keeps the
                    // value for requests.
                    mAccountManager.invalidateAuthToken(getAccountType(), bundle.getString(AccountManager.KEY_AUTHTOKEN));
                    mAuthorizationHeader.setAccessToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));
                    // Called only after the header holds the new token.
                    mLoginManager.finishLoginProcess(mActivity);
                }
            } catch (OperationCanceledException e) {
                ApeLog.logException(e);
            } catch (IOException e) {
                ApeLog.logException(e);
            } catch (AuthenticatorException e) {
                ApeLog.logException(e);
            }
        }

    }
}
