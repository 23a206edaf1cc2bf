package ata.apekit.widget;

/**
 * Represents the various attributes <code>TiledScrollView</code> process.
 */
public class TiledScrollViewTileAttribute {
    //The width of each tile
    public final int tileWidth;
    //The height of each tile
    public final int tileHeight;
    //Left margin of each tile
    public final int tileMarginLeft;
    //Top margin of each tile
    public final int tileMarginTop;
    //Width of image to be cut into tiles
    public final int imageWidth;
    //Height of image to be cut into tiles
    public final int imageHeight;
    //The number of tiles on the horizontal. 0 - tileXMax.
    public final int tileXMax;
    //The number of tiles on the vertical. 0 - tileYMax.
    public final int tileYMax;
    //The file pattern for each tile
    public final String filePattern;

    public TiledScrollViewTileAttribute(int tileWidth, int tileHeight, int tileMarginLeft, int tileMarginTop,
                                        int imageWidth, int imageHeight, String filePattern) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tileMarginLeft = tileMarginLeft;
        this.tileMarginTop = tileMarginTop;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Integer division drops a partial last tile. For example, 1000 / 256 = 3, leaving 232
        // pixels uncounted. A zero tileWidth or tileHeight throws ArithmeticException.
        this.tileXMax = imageWidth / tileWidth;
        this.tileYMax = imageHeight / tileHeight;
        this.filePattern = filePattern;
    }
}
