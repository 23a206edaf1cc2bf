// Stand-in for the Play expansion downloader's service marshaller: carries client calls to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    private static final String TAG = "DownloaderService";

    private static final int MSG_REQUEST_CLIENT_UPDATE = 20;
    private static final String PARAM_MESSENGER = "EMH";

    /** The client's view of the bound service behind msg. */
    public static IDownloaderService CreateProxy(final Messenger msg) {
        // Only onClientUpdated is carried here, while the library's proxy also sends abort, pause,
        // continue, download-flag and status requests to the service.
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                m.getData().putParcelable(PARAM_MESSENGER, clientMessenger);
                try {
                    msg.send(m);
                } catch (RemoteException e) {
                    Log.w(TAG, "service gone", e);
                }
            }
        };
    }

    /** The service's end: its messenger hands each client call on to service. */
    public static IStub CreateStub(final IDownloaderService service) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                if (m.what == MSG_REQUEST_CLIENT_UPDATE) {
                    service.onClientUpdated((Messenger) m.getData().getParcelable(PARAM_MESSENGER));
                }
            }
        });
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
            }

            @Override
            public void disconnect(Context c) {
            }
        };
    }
}
