/*
 * Response event carrying a single WallPost payload, alongside the inherited error field.
 */
package ata.apekit.events;

import ata.apekit.resources.WallPost;

public class WallPostEvent extends ResponseEvent {
	public WallPost response;
}
