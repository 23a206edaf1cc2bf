/*
 * Response event whose payload is a list of new wall posts, alongside the inherited error.
 */
package ata.apekit.events;

import ata.apekit.resources.WallPost;

import java.util.List;

public class NewWallPostsEvent extends ResponseEvent {
	public List<WallPost> response;
}
