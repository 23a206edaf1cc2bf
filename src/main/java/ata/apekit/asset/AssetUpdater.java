/*
 * Schedules asset downloads and owns a background HandlerThread with a handler for completion
 * messages. Each call wraps an AssetMeta in an UpdateRequest and submits it to the shared
 * AssetExecuterService, keeping the returned Future on the request. On a pool thread the request
 * downloads the asset, hands the response to ApeAssetManager, and calls back into
 * dispatchComplete.
 */
package ata.apekit.asset;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class AssetUpdater {

    private final ApeAssetManager apeAssetManager;
    private final AssetExecuterService service;
    private final Downloader downloader;
    private final AssetUpdaterThread assetUpdaterThread;
    private final AssetUpdaterHandler handler;

    private static final int DOWNLOAD_COMPLETED = 1;

    public AssetUpdater(ApeAssetManager apeAssetManager, AssetExecuterService assetExecuterService, Downloader downloader) {
        this.apeAssetManager = apeAssetManager;
        this.service = assetExecuterService;
        this.downloader = downloader;
        assetUpdaterThread = new AssetUpdaterThread();
        // The thread must be started before getLooper, which waits for the looper to be prepared
        // and yields nothing for a thread that was never started.
        assetUpdaterThread.start();
        handler = new AssetUpdaterHandler(assetUpdaterThread.getLooper());
    }

    public ApeAssetManager getApeAssetManager() {
        return apeAssetManager;
    }

    public void performDownload(final String path) {
        // Only the path is set, so both timestamps keep their default of 0 and the target view is
        // null.
        final AssetMeta assetMeta = new AssetMeta();
        assetMeta.path = path;
        final UpdateRequest updateRequest = new UpdateRequest(assetMeta, this, downloader, null);
        updateRequest.future = service.submit(updateRequest);
    }

    public void updateAsset(final AssetMeta assetMeta) {
        final UpdateRequest updateRequest = new UpdateRequest(assetMeta, this, downloader, null);
        updateRequest.future = service.submit(updateRequest);
    }

    public void dispatchComplete(final UpdateRequest updateRequest) {
        // Wraps the finished request in a DOWNLOAD_COMPLETED message obtained from the handler.
        handler.dispatchMessage(handler.obtainMessage(DOWNLOAD_COMPLETED, updateRequest));
    }

    private class AssetUpdaterThread extends HandlerThread {
        public AssetUpdaterThread() {
            super("AssetUpdaterThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }
    }

    private class AssetUpdaterHandler extends Handler {

        public AssetUpdaterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
