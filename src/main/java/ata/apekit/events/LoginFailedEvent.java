/*
 * Reports a failed login by carrying the RetrofitError it received.
 */
package ata.apekit.events;

import retrofit.RetrofitError;

public class LoginFailedEvent {
    public final RetrofitError error;
    public LoginFailedEvent(RetrofitError error) {
        this.error = error;
    }
}
