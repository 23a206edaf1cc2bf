/*
 * Holds one process-wide loader that the rest of the code reads; getAssetLoader returns null until
 * setAssetLoader has been called.
 */
package ata.stingray.stargazer.common;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public abstract class AssetLoader {
    private static AssetLoader INSTANCE = null;
    public static AssetLoader getAssetLoader() {
        return INSTANCE; 
    }
    
    public static void setAssetLoader(AssetLoader instance) {
        INSTANCE = instance;
    }
    
    public abstract InputStream assetToInputStream(String filename) throws IOException;
    public abstract Bitmap assetToBitmap(String filename) throws IOException;
}
