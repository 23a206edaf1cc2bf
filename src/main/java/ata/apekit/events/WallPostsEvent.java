/*
 * Response event carrying a list of WallPost objects, alongside the inherited error field.
 */
package ata.apekit.events;

import ata.apekit.resources.WallPost;

import java.util.List;

public class WallPostsEvent extends ResponseEvent {
	public List<WallPost> response;
}
