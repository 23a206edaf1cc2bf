// Stand-in for the Play expansion downloader's client interface (the activity side of a download).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_CONNECTING = 1;
    int STATE_DOWNLOADING = 2;
    int STATE_COMPLETED = 3;
    int STATE_FAILED = 4;
    int STATE_FAILED_UNLICENSED = 5;

    /** The service is bound; m reaches it through DownloaderServiceMarshaller.CreateProxy. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
