// Stand-in for the Play expansion downloader's client marshaller: starts the download service and carries its reports to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderClientMarshaller {
    private static final String TAG = "DownloaderClient";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** The PendingIntent that opens the client activity, carried to the service and its alarm. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;

    /**
     * Starts serviceClass to fetch the expansion files that are missing. The service itself
     * finds out which files these are, so a download is always reported as required.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        // Unlike the library, which checks its download records and can return
        // NO_DOWNLOAD_REQUIRED when the files are already fetched, this stub starts the service on
        // every call and never returns NO_DOWNLOAD_REQUIRED.
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    /** Used by the retry alarm: the intent carries the client's PendingIntent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    /** The client's end: binds to serviceClass and hands the service's reports to client. */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            client.onDownloadStateChanged(msg.arg1);
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            Bundle b = msg.getData();
                            client.onDownloadProgress(new DownloadProgressInfo(b.getLong("total"),
                                    b.getLong("progress"), b.getLong("timeRemaining"),
                                    b.getFloat("speed")));
                            break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                if (!mBound) {
                    mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    /** The service's view of a connected client: each call becomes a message to its stub. */
    public static IDownloaderClient CreateProxy(final Messenger clientMessenger) {
        return new IDownloaderClient() {
            // The library's proxy passes this call on to the client as a message. Here the body is
            // empty, and the client stub gets the service's messenger from its own bind instead.
            @Override
            public void onServiceConnected(Messenger m) {
            }

            @Override
            public void onDownloadStateChanged(int newState) {
                send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress) {
                Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
                Bundle b = msg.getData();
                b.putLong("total", progress.mOverallTotal);
                b.putLong("progress", progress.mOverallProgress);
                b.putLong("timeRemaining", progress.mTimeRemaining);
                b.putFloat("speed", progress.mCurrentSpeed);
                send(msg);
            }

            private void send(Message msg) {
                try {
                    clientMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.w(TAG, "client gone", e);
                }
            }
        };
    }
}
