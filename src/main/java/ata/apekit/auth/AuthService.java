/*
 * Bound service that gives the system AccountManager the binder of the injected
 * AccountAuthenticator. Injection from the app's object graph in onCreate has to happen before
 * onBind reads accountAuthenticator.
 */
package ata.apekit.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ata.apekit.app.ApeApp;

import javax.inject.Inject;

public class AuthService extends Service {

    @Inject
    AccountAuthenticator accountAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        ((ApeApp)getApplication()).objectGraph().inject(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return accountAuthenticator.getIBinder();
    }
}
