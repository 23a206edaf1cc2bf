// Stand-in for the Play expansion downloader's service: its licence step, answered by a stand-in licensing server that always refuses.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * The first step of a download is the licence step: the Play licensing server says which
 * expansion files this copy may download. The licensing server can't be had here; its stand-in,
 * {@link #licensingServerAllows}, refuses every copy. On that refusal the connected client is told
 * STATE_FAILED_UNLICENSED; nothing is fetched and no retry is scheduled.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private final IStub mServiceStub = DownloaderServiceMarshaller.CreateStub(this);
    private volatile IDownloaderClient mClient;
    private volatile int mState = IDownloaderClient.STATE_CONNECTING;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceStub.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!licensingServerAllows(getPackageName())) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
        return START_NOT_STICKY;
    }

    /** Stand-in for the Play licensing server: it refuses every copy. */
    private static boolean licensingServerAllows(String packageName) {
        return false;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        IDownloaderClient client = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        mClient = client;
        client.onDownloadStateChanged(mState);
    }

    private void setState(int state) {
        mState = state;
        IDownloaderClient client = mClient;
        if (client != null) {
            client.onDownloadStateChanged(state);
        }
    }
}
