/*
 * Mutable holder of three public String fields, null until assigned.
 */
package ata.apekit.widget.sprite;

public class Meta {
	public String smartupdate;
	public String image;
	public String format;
}
