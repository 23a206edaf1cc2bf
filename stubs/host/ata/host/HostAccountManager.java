// Host side: plays Android's account service, handing AccountManager's requests to the app's own authenticator (AuthService).
package ata.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Like the system's AccountManagerService: finds the app's service that answers
 * android.accounts.AccountAuthenticator, binds it and calls the authenticator through its binder
 * on a worker thread; results reach the caller's callback on its handler (main looper by default).
 * A cached auth token is answered from the store, and a token the authenticator returns is stored.
 * Accounts, passwords, user data and tokens are kept by Robolectric's ShadowAccountManager.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {
    private static final long TIMEOUT_S = 60;

    private IAccountAuthenticator authenticator;

    private synchronized IAccountAuthenticator authenticator(String accountType) throws AuthenticatorException {
        // The first authenticator found is kept and reused for every later account type, whereas
        // Android picks the authenticator that declares each type.
        if (authenticator != null) return authenticator;
        Context app = RuntimeEnvironment.getApplication();
        // The service is found by a package name equal to the account type, while Android matches
        // the account type declared in each authenticator's XML meta-data.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(accountType);
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) {
            throw new AuthenticatorException("No authenticator service for " + accountType);
        }
        try {
            Class<?> cls = Class.forName(found.get(0).serviceInfo.name);
            @SuppressWarnings("unchecked")
            android.app.Service service = Robolectric.buildService((Class<android.app.Service>) cls, intent).create().get();
            IBinder binder = service.onBind(intent);
            authenticator = IAccountAuthenticator.Stub.asInterface(binder);
        } catch (ClassNotFoundException e) {
            throw new AuthenticatorException(e);
        }
        return authenticator;
    }

    /** A request to the authenticator, answered once through its response binder. */
    private abstract class Session extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final CountDownLatch done = new CountDownLatch(1);
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private final String accountType;
        private volatile Bundle result;
        private volatile Exception error;

        Session(String accountType, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.accountType = accountType;
            this.callback = callback;
            this.handler = handler;
        }

        abstract void run(IAccountAuthenticator auth) throws RemoteException;

        /** Lets a session finish or change the result before it is handed back. */
        Bundle filter(Bundle bundle) {
            return bundle;
        }

        Session start() {
            final IAccountAuthenticator auth;
            try {
                auth = authenticator(accountType);
            } catch (AuthenticatorException e) {
                finish(null, e);
                return this;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Session.this.run(auth);
                    } catch (Exception e) {
                        finish(null, e);
                    }
                }
            }, "account-service").start();
            return this;
        }

        @Override
        public void onResult(Bundle bundle) {
            if (bundle != null && bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
                onError(bundle.getInt(AccountManager.KEY_ERROR_CODE), bundle.getString(AccountManager.KEY_ERROR_MESSAGE));
                return;
            }
            finish(bundle == null ? null : filter(bundle), bundle == null ? new AuthenticatorException("null bundle") : null);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            Exception e = code == AccountManager.ERROR_CODE_NETWORK_ERROR ? new IOException(message)
                    : code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
                    : new AuthenticatorException(message);
            finish(null, e);
        }

        private void finish(Bundle bundle, Exception e) {
            if (done.getCount() == 0) return;
            result = bundle;
            error = e;
            done.countDown();
            if (callback != null) {
                Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(Session.this);
                    }
                });
            }
        }

        /**
         * Cancelling is not supported in this stub: cancel always returns false and the request
         * keeps running, unlike Android's futures, which can be cancelled.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        /**
         * Without a timeout this waits at most TIMEOUT_S seconds and then throws
         * OperationCanceledException, while Android's getResult waits with no limit. It also never
         * checks for the main thread, where Android throws IllegalStateException.
         */
        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            return getResult(TIMEOUT_S, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                if (!done.await(timeout, unit)) throw new OperationCanceledException("timed out");
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            if (error instanceof IOException) throw (IOException) error;
            if (error instanceof AuthenticatorException) throw (AuthenticatorException) error;
            if (error != null) throw new AuthenticatorException(error);
            return result;
        }
    }

    private static Bundle callerOptions(Bundle options) {
        Bundle b = options == null ? new Bundle() : new Bundle(options);
        b.putInt(AccountManager.KEY_CALLER_UID, Process.myUid());
        b.putInt(AccountManager.KEY_CALLER_PID, Process.myPid());
        b.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
        return b;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle addAccountOptions, final Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return new Session(accountType, callback, handler) {
            @Override
            void run(IAccountAuthenticator auth) throws RemoteException {
                auth.addAccount(this, accountType, authTokenType, requiredFeatures, callerOptions(addAccountOptions));
            }

            @Override
            Bundle filter(Bundle bundle) {
                if (activity != null && bundle.containsKey(AccountManager.KEY_INTENT)) {
                    activity.startActivity((Intent) bundle.getParcelable(AccountManager.KEY_INTENT));
                }
                return bundle;
            }
        }.start();
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return authToken(account, authTokenType, options, activity, callback, handler);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        // notifyAuthFailure is ignored here, so no notification is ever posted. On Android,
        // passing true makes the system post a notification asking the user for credentials.
        return authToken(account, authTokenType, options, null, callback, handler);
    }

    private AccountManagerFuture<Bundle> authToken(final Account account, final String authTokenType,
            final Bundle options, final Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        final AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        return new Session(account.type, callback, handler) {
            @Override
            void run(IAccountAuthenticator auth) throws RemoteException {
                String cached = am.peekAuthToken(account, authTokenType);
                if (cached != null) {
                    Bundle b = new Bundle();
                    b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    b.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    b.putString(AccountManager.KEY_AUTHTOKEN, cached);
                    onResult(b);
                    return;
                }
                auth.getAuthToken(this, account, authTokenType, callerOptions(options));
            }

            @Override
            Bundle filter(Bundle bundle) {
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (token != null) {
                    am.setAuthToken(account, authTokenType, token);
                }
                if (activity != null && bundle.containsKey(AccountManager.KEY_INTENT)) {
                    activity.startActivity((Intent) bundle.getParcelable(AccountManager.KEY_INTENT));
                }
                return bundle;
            }
        }.start();
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Account[]> getAccountsByTypeAndFeatures(final String type, final String[] features,
            final AccountManagerCallback<Account[]> callback, Handler handler) {
        final AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        final Account[] all = am.getAccountsByType(type);
        final List<Account> matching = new ArrayList<Account>();
        final CountDownLatch left = new CountDownLatch(all.length);
        final Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        IAccountAuthenticator resolved = null;
        try {
            resolved = all.length > 0 && features != null && features.length > 0 ? authenticator(type) : null;
        } catch (AuthenticatorException e) {
            // no authenticator: no account matches the features
        }
        final IAccountAuthenticator auth = resolved;
        final AccountManagerFuture<Account[]> future = new AccountManagerFuture<Account[]>() {
            @Override public boolean cancel(boolean b) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return left.getCount() == 0; }
            @Override public Account[] getResult() throws OperationCanceledException { return getResult(TIMEOUT_S, TimeUnit.SECONDS); }
            // Like getResult above, this future waits at most the given time and cannot be
            // cancelled, unlike Android's.
            @Override public Account[] getResult(long t, TimeUnit u) throws OperationCanceledException {
                try {
                    if (!left.await(t, u)) throw new OperationCanceledException("timed out");
                } catch (InterruptedException e) {
                    throw new OperationCanceledException(e);
                }
                synchronized (matching) {
                    return matching.toArray(new Account[0]);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final Account account : all) {
                    if (features == null || features.length == 0) {
                        synchronized (matching) { matching.add(account); }
                        left.countDown();
                        continue;
                    }
                    Session s = new Session(type, null, null) {
                        @Override
                        void run(IAccountAuthenticator auth) throws RemoteException {
                            auth.hasFeatures(this, account, features);
                        }
                    };
                    try {
                        s.run(auth);
                        Bundle b = s.getResult();
                        if (b.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                            synchronized (matching) { matching.add(account); }
                        }
                    } catch (Exception e) {
                        // as the system does: an authenticator that can't answer leaves the account out
                    }
                    left.countDown();
                }
                if (callback != null) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.run(future);
                        }
                    });
                }
            }
        }, "account-service").start();
        return future;
    }
}
