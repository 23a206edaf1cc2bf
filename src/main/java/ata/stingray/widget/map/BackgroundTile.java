package ata.stingray.widget.map;

/**
 * Textured quad for the map background, drawn like the map tiles.
 */
public class BackgroundTile extends Tile {
}
