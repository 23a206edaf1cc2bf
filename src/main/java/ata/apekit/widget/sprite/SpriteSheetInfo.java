/*
 * Top-level holder pairing one Meta with an array of Frame records.
 */
package ata.apekit.widget.sprite;

public class SpriteSheetInfo {
	public Meta meta;
	public Frame[] frames;
}
