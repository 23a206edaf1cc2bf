/*
 * Maps map tiles, given by column and row, to image asset names, with fixed dimensions for every
 * map. Seven tiles in columns 1 and 2 are filled in the constructor, all with "turf_tile.png"; any
 * other tile looks up as null. Lookups build a fresh TiledScrollViewTile, so they find an entry
 * only if that class's equality compares coordinates. getInstance creates one shared instance on
 * its first call, though the public constructor still allows separate ones.
 */
package ata.stingray.core;

import ata.apekit.widget.TiledScrollViewTile;

import java.util.HashMap;
import java.util.Map;

public class MapManager {
    private static MapManager instance = null;

    private Map<TiledScrollViewTile, String> mapAssets = new HashMap<TiledScrollViewTile, String>();

    public MapManager() {
        mapAssets.put(new TiledScrollViewTile(1, 1), "turf_tile.png");
        mapAssets.put(new TiledScrollViewTile(1, 2), "turf_tile.png");
        mapAssets.put(new TiledScrollViewTile(1, 3), "turf_tile.png");
        mapAssets.put(new TiledScrollViewTile(1, 4), "turf_tile.png");
        mapAssets.put(new TiledScrollViewTile(1, 5), "turf_tile.png");

        mapAssets.put(new TiledScrollViewTile(2, 2), "turf_tile.png");
        mapAssets.put(new TiledScrollViewTile(2, 4), "turf_tile.png");
    }

    public static MapManager getInstance() {
        if (instance == null) {
            instance = new MapManager();
        }

        return instance;
    }

    /**
     * Ignores mapId and returns 1000 for every map; getHeight likewise returns 800.
     */
    public int getWidth(int mapId) {
        return 1000;
    }

    public int getHeight(int mapId) {
        return 800;
    }

    public String getAssetName(int column, int row) {
        TiledScrollViewTile tile = new TiledScrollViewTile(column, row);
        return mapAssets.get(tile);
    }

    public String getAssetName(TiledScrollViewTile tile) {
        return mapAssets.get(tile);
    }
}
