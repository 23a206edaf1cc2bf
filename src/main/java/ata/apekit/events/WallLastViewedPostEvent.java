/*
 * Response event whose int payload relates to the last viewed wall post, alongside the inherited
 * error.
 */
package ata.apekit.events;

public class WallLastViewedPostEvent extends ResponseEvent {
	public int response;
}
