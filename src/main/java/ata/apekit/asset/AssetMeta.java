package ata.apekit.asset;

import android.net.Uri;

public class AssetMeta {
    public String path;
    /**
     * Both dates are stored as REAL in the asset_entry table.
     */
    public float lastModifiedDate;
    public float expectedLastModifiedDate;

    public Uri getUri(){
        //TODO pick actual uri
        return Uri.parse("http://www.googl.com/" + path);
    }
}
