/*
 * Mutable holder of four public int fields, zero until assigned.
 */
package ata.apekit.widget.sprite;

public class FrameSize {
	public int x;
	public int y;
	public int w;
	public int h;
}
