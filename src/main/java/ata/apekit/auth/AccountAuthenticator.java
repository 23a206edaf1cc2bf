/*
 * Answers each AccountManager request with either a result bundle or a bundle holding an intent
 * for the app's login activity. One helper builds that intent bundle, and addAccount,
 * updateCredentials and a failed getAuthToken all use it. The intent carries the response object,
 * so the activity it starts can answer the original request itself. In getAuthToken the order is
 * fixed: log in with the stored refresh token, process the packet, save any new refresh token,
 * then return the access token. A null result or a runtime failure before the bundle is built
 * falls back to the login intent.
 */
package ata.apekit.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ata.apekit.app.ApeApp;
import ata.apekit.requests.LoginRequestFactory;
import ata.apekit.resources.LoginPacket;
import ata.apekit.services.LoginManager;
import ata.apekit.util.ApeLog;

import javax.inject.Inject;

/**
 * Answers AccountManager for the app's account type. A new account goes through the login screen;
 * a token for an existing one comes from a login with the refresh token stored as the account's
 * password, whose packet is processed so the game is reached logged in.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;
    private final AccountManager mAccountManager;
    private final AuthWrapper mAuthWrapper;
    private final LoginRequestFactory mLoginRequestFactory;
    private final LoginManager mLoginManager;

    @Inject
    public AccountAuthenticator(Context context, AccountManager accountManager, AuthWrapper authWrapper,
            LoginRequestFactory loginRequestFactory, LoginManager loginManager) {
        super(context);
        mContext = context;
        mAccountManager = accountManager;
        mAuthWrapper = authWrapper;
        mLoginRequestFactory = loginRequestFactory;
        mLoginManager = loginManager;
    }

    /**
     * Builds a reply with no result, only an intent for AccountManager to start. The package
     * restriction keeps the action inside this app. The response travels under
     * KEY_ACCOUNT_AUTHENTICATOR_RESPONSE so the started activity can call back onResult or
     * onError.
     */
    private Bundle loginIntentBundle(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(ApeApp.INTENT_ACTION_AUTHENTICATOR);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        return loginIntentBundle(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws NetworkErrorException {
        // The account's password slot holds the refresh token, not a user password; null skips the
        // login attempt entirely.
        String refreshToken = mAccountManager.getPassword(account);
        if (refreshToken != null) {
            try {
                LoginPacket packet = mAuthWrapper.login(mLoginRequestFactory.forRefreshToken(refreshToken));
                // A null packet, or one without an access token, counts as a failed login.
                if (packet != null && packet.accessToken != null) {
                    // Runs before the refresh token is saved; if it throws a RuntimeException, the
                    // old token stays stored and the user is sent to log in.
                    mLoginManager.processLoginPacket(packet);
                    if (packet.refreshToken != null) {
                        mAccountManager.setPassword(account, packet.refreshToken);
                    }
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    result.putString(AccountManager.KEY_AUTHTOKEN, packet.accessToken);
                    return result;
                }
            } catch (RuntimeException e) {
                ApeLog.logException(e);
            }
        }
        // No usable refresh token: the user logs in again.
        return loginIntentBundle(response);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) throws NetworkErrorException {
        return loginIntentBundle(response);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        // The only feature is the server an account belongs to, stored as its feature_url.
        String featureUrl = mAccountManager.getUserData(account, "feature_url");
        // Starts true so that every requested feature must match, which means an empty features
        // array gives true. Example: feature_url "a" and features ["a", "b"] gives true then
        // false, so the result is false.
        boolean hasAll = true;
        for (String feature : features) {
            // The non-short-circuit &= still compares every feature; a missing feature_url (null)
            // makes each comparison false.
            hasAll &= feature.equals(featureUrl);
        }
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, hasAll);
        return result;
    }
}
