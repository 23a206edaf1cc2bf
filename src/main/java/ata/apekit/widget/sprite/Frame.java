/*
 * Mutable public-field record of one frame's name, rectangles and flags.
 */
package ata.apekit.widget.sprite;

public class Frame {
		public String filename;
		public FrameSize frame;
		public boolean rotated;
		public boolean trimmed;
		public FrameSize spriteSourceSize;
		public SourceSize sourceSize;
}
