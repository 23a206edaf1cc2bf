// Stand-in for the Play expansion downloader's service interface, as seen by a client.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Tells the service where to send state and progress: the client stub's messenger. */
    void onClientUpdated(Messenger clientMessenger);
}
