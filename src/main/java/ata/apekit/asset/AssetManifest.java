/*
 * Holds the list of AssetMeta entries, one for each asset.
 */
package ata.apekit.asset;

import java.util.List;

public class AssetManifest {
    public List<AssetMeta> assets;
}
