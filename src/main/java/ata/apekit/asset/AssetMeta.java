package ata.apekit.asset;

import android.net.Uri;

public class AssetMeta {
    /** The game server (manifest meta-data ata.apekit.BaseUrl), set by ApeAssetManager. */
    static String baseUrl;
    public String path;
    /**
     * Both dates are stored as REAL in the asset_entry table.
     */
    public double lastModifiedDate;
    public double expectedLastModifiedDate;

    public Uri getUri(){
        return Uri.parse(baseUrl + "/" + path);
    }
}
