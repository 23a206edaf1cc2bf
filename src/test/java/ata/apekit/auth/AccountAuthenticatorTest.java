/*
 * Drives AccountAuthenticator.getAuthToken against an in-memory AuthWrapper whose blocking login
 * grants access token a1 only for refresh token r1. The account's stored password is what reaches
 * the login as the refresh token. With a stale one, the authenticator answers with an intent for
 * the authenticator action. With r1, it returns the token and leaves the LoginManager logged in.
 */
package ata.apekit.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import ata.apekit.TechTree;
import ata.apekit.requests.CreateAccountRequest;
import ata.apekit.requests.CreateUserRequest;
import ata.apekit.requests.LoginRequestFactory;
import ata.apekit.resources.LoginPacket;
import ata.apekit.services.LoginManager;

import com.google.gson.Gson;
import com.squareup.otto.Bus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import retrofit.Callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountAuthenticatorTest {
    /** Answers the blocking login like the server: a refresh token "r1" gets access token "a1". */
    private final AuthWrapper<LoginPacket> server = new AuthWrapper<LoginPacket>() {
        public LoginPacket login(LoginRequestFactory.LoginRequest request) {
            LoginPacket packet = new LoginPacket();
            // Matches on the Gson form of the request, so the request's token field must serialise
            // as refreshToken; any other request yields a packet whose access token stays null.
            if (new Gson().toJson(request).contains("\"refreshToken\":\"r1\"")) {
                packet.accessToken = "a1";
            }
            return packet;
        }
        // The asynchronous variants do nothing and never invoke their callbacks.
        public void login(LoginRequestFactory.LoginRequest r, Callback<LoginPacket> c) {}
        public void createAccount(CreateAccountRequest r, Callback<LoginPacket> c) {}
        public void createUser(CreateUserRequest r, Callback<LoginPacket> c) {}
        public void resumeConnection(Callback<LoginPacket> c) {}
    };

    @Test
    public void tokenFromTheStoredRefreshTokenComesWithTheLoginProcessed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager accountManager = AccountManager.get(app);
        LoginRequestFactory requests = new LoginRequestFactory();
        // The factory is built here with new rather than injected, so its mTechTree field is set
        // by reflection; the field name must match LoginRequestFactory.
        Field techTree = LoginRequestFactory.class.getDeclaredField("mTechTree");
        techTree.setAccessible(true);
        techTree.set(requests, new TechTree(new Gson(), app) {
            // Overriding registerCategories with an empty body makes this TechTree register no
            // categories.
            public void registerCategories() {}
        });
        LoginManager loginManager = new LoginManager(new Bus(), app);
        AccountAuthenticator authenticator = new AccountAuthenticator(app, accountManager, server, requests, loginManager);
        Account account = new Account(AccountsGeneral.ACCOUNT_NAME, app.getPackageName());

        // The password "stale" is not r1, so the fake server gives no access token, and
        // getAuthToken answers with an intent instead of a token.
        accountManager.addAccountExplicitly(account, "stale", null);
        Bundle refused = authenticator.getAuthToken(null, account, AccountsGeneral.DEFAULT_AUTH_TYPE, null);
        assertEquals("ata.apekit.action.AUTHENTICATOR",
                ((Intent) refused.getParcelable(AccountManager.KEY_INTENT)).getAction());

        // Replacing the password with r1 makes the next blocking login succeed and yield a1.
        accountManager.setPassword(account, "r1");
        Bundle token = authenticator.getAuthToken(null, account, AccountsGeneral.DEFAULT_AUTH_TYPE, null);
        assertEquals("a1", token.getString(AccountManager.KEY_AUTHTOKEN));
        // The authenticator also passes the login result to the LoginManager, which must now
        // report being logged in.
        assertTrue(loginManager.isLoggedIn());
    }
}
