/*
 * Runs on an AssetExecuterService thread, downloading one asset through Downloader and passing a
 * non-null response to ApeAssetManager.updateAsset before reporting completion to AssetUpdater.
 * Every Exception and OutOfMemoryError is logged instead of thrown, so the pool thread survives.
 * The thread carries the asset path in its name while running and is renamed in finally.
 */
package ata.apekit.asset;

import android.util.Log;
import android.view.View;

import java.util.concurrent.Future;

public class UpdateRequest implements Runnable {

    public final AssetUpdater assetUpdater;
    public final AssetMeta assetMeta;
    public final View target;
    public final Downloader downloader;

    public Future<?> future;
    public Downloader.Response response;

    public UpdateRequest(AssetMeta assetMeta, AssetUpdater assetUpdater, Downloader downloader, View view) {
        this.assetMeta = assetMeta;
        this.assetUpdater = assetUpdater;
        this.downloader = downloader;
        target = view;
    }

    @Override
    public void run() {
        try {
            Thread.currentThread().setName("UpdateReuqest" + assetMeta.path);

            // The response is kept on the request so the completion message carries it.
            response = downloader.load(assetMeta.getUri());
            // Null means a status of 300 or above, so neither the update nor the completion
            // dispatch happens.
            if(response != null) {
                assetUpdater.getApeAssetManager().updateAsset(assetMeta, response);
                assetUpdater.dispatchComplete(this);
            }
        } catch(OutOfMemoryError e){
            Log.e("UpdateRequest", "Out of memory while updating asset " + assetMeta.path, e);
        } catch(Exception ex){
            Log.e("UpdateRequest", "Failed to update asset " + assetMeta.path, ex);
        } finally {
            Thread.currentThread().setName("UpdateRequest_IDLE");
        }
    }
}
