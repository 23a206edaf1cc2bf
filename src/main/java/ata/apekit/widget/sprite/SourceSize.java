/*
 * Mutable holder of two public int fields, zero until assigned.
 */
package ata.apekit.widget.sprite;

public class SourceSize {
		public int w;
		public int h;
	}
