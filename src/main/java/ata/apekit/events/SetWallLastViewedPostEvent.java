/*
 * Response event carrying a boolean result for setting the last viewed wall post.
 */
package ata.apekit.events;

public class SetWallLastViewedPostEvent extends ResponseEvent {
	public boolean response;
}
