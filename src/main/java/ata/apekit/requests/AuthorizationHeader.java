/*
 * Adds a bearer Authorization header to each outgoing request once a token is set; while the token
 * is null, requests go out without it.
 */
package ata.apekit.requests;

import java.text.MessageFormat;

import retrofit.RequestInterceptor;

public class AuthorizationHeader implements RequestInterceptor {

    private String mAccessToken;

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    @Override public void intercept(RequestFacade request) {
        if (mAccessToken != null) {
            // For the token abc the header value is "Bearer id=abc".
            request.addHeader("Authorization", MessageFormat.format("Bearer id={0}", mAccessToken));
        }
    }
}
