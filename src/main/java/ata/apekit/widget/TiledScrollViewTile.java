package ata.apekit.widget;

/**
 * Represents a tile in a tiled scroll view, identified by its x / y index.
 */
public class TiledScrollViewTile {
    /** The tile's horizontal coordinate index. */
    public final int x;
    /** The tile's vertical coordinate index. */
    public final int y;

    public TiledScrollViewTile(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Equality on x and y lets tiles serve as HashMap and HashSet keys. hashCode uses the same
     * fields.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TiledScrollViewTile
                && ((TiledScrollViewTile) o).x == x
                && ((TiledScrollViewTile) o).y == y;
    }

    @Override
    public int hashCode() {
        // For example, (2, 3) gives 31 * (31 + 2) + 3 = 1026.
        int result = 1;
        result = 31 * result + x;
        result = 31 * result + y;
        return result;
    }

    @Override
    public String toString() {
        return String.format("Tile{x=%d, y=%d}", x, y);
    }
}
