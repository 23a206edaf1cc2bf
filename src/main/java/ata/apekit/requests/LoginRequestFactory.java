/*
 * Builds login request bodies for five grant types: temporary account, username and password,
 * refresh token, Facebook access token and Google ID token. Each for* method creates the matching
 * subclass, whose constructor fixes its grantType. It then copies in the injected client
 * information and the version read from the injected TechTree. Every variant inherits the shared
 * LoginRequest fields: default scope, channel 16 and version. Both injected fields must be
 * populated before any for* call, because each of those methods reads both.
 */
package ata.apekit.requests;

import ata.apekit.TechTree;
import ata.apekit.auth.AccountsGeneral;
import ata.apekit.util.ClientInformation;

import javax.inject.Inject;

public class LoginRequestFactory {

    /**
     * grantType values; each one is used by exactly one LoginRequest subclass below.
     */
    protected static final String PASSWORD = "password";
    protected static final String FACEBOOK = "urn:athinkingape:facebook:v1";
    protected static final String REFRESH_TOKEN = "refresh_token";
    protected static final String GOOGLE = "urn:athinkingape:google:v1";
    protected static final String TEMPORARY = "urn:athinkingape:temporary:v1";

    @Inject ClientInformation mClientInformation;
    @Inject TechTree mTechTree;

    /**
     * Fields shared by every login variant; scope starts as AccountsGeneral.DEFAULT_SCOPE and
     * channelId as 16, and none of the factory methods changes either.
     */
    public abstract static class LoginRequest {
        protected ClientInformation clientInformation;
        protected String[] scope = AccountsGeneral.DEFAULT_SCOPE;
        protected int channelId = 16;
        public float version;
    }

    /**
     * A temporary login carries no credential, only the client information and the version.
     */
    public LoginRequest forTemporary() {
        LoginRequestTemporary request = new LoginRequestTemporary();
        request.clientInformation = mClientInformation;
        // The version is read on each call, so every request gets whatever getVersion returns at
        // the moment it is built.
        request.version = mTechTree.getVersion();
        return request;
    }

    public LoginRequest forPassword(final String username, final String password) {
        LoginRequestPassword request = new LoginRequestPassword();
        request.username = username;
        request.password = password;
        request.clientInformation = mClientInformation;
        request.version = mTechTree.getVersion();
        return request;
    }

    public LoginRequest forRefreshToken(final String refreshToken) {
        LoginRequestRefreshToken request = new LoginRequestRefreshToken();
        request.refreshToken = refreshToken;
        request.clientInformation = mClientInformation;
        request.version = mTechTree.getVersion();
        return request;
    }

    public LoginRequest forFacebook(final String fbAccessToken) {
        LoginRequestFacebook request = new LoginRequestFacebook();

        request.facebookAccessToken = fbAccessToken;
        request.clientInformation = mClientInformation;
        request.version = mTechTree.getVersion();
        return request;
    }

    public LoginRequest forGoogle(final String idToken) {
        LoginRequestGooglePlus request = new LoginRequestGooglePlus();
        request.googleIdToken = idToken;
        request.clientInformation = mClientInformation;
        request.version = mTechTree.getVersion();
        return request;
    }

    /**
     * Each subclass declares its own grantType, set once in its constructor; LoginRequestPassword,
     * for example, always carries "password".
     */
    protected static class LoginRequestTemporary extends LoginRequest {
        protected final String grantType;

        protected LoginRequestTemporary() {
            this.grantType = TEMPORARY;
        }
    }

    protected static class LoginRequestPassword extends LoginRequest {
        protected final String grantType;
        protected String username;
        protected String password;

        protected LoginRequestPassword() {
            this.grantType = PASSWORD;
        }
    }

    protected static class LoginRequestRefreshToken extends LoginRequest {
        protected final String grantType;
        protected String refreshToken;

        protected LoginRequestRefreshToken() {
            this.grantType = REFRESH_TOKEN;
        }
    }

    protected static class LoginRequestFacebook extends LoginRequest {
        protected final String grantType;
        protected String facebookAccessToken;

        protected LoginRequestFacebook() {
            this.grantType = FACEBOOK;
        }
    }

    protected static class LoginRequestGooglePlus extends LoginRequest {
        protected final String grantType;
        protected String googleIdToken;

        protected LoginRequestGooglePlus() {
            this.grantType = GOOGLE;
        }
    }
}
