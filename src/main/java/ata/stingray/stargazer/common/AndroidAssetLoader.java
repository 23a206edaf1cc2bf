/*
 * Loads assets from the application's asset folder through the Context's AssetManager, as raw
 * streams or decoded bitmaps, for the shared AssetLoader.
 */
package ata.stingray.stargazer.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class AndroidAssetLoader extends AssetLoader {
	private Context context;
	private AssetManager assetManager;
	
	public AndroidAssetLoader(Context context){
		super();
		this.context = context;
		assetManager = this.context.getAssets();
	}
	
	@Override
	public InputStream assetToInputStream(String filename) throws IOException {
		return assetManager.open(filename);
	}

    @Override
    public Bitmap assetToBitmap(String filename) throws IOException {
        // The stream is closed even when decoding throws; BitmapFactory returns null for
        // undecodable data, so callers may receive null.
        InputStream in = assetManager.open(filename);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
