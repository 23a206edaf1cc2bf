package ata.apekit.events;

import ata.apekit.resources.WallPost;

import java.util.List;

public class SelfWallEvent {
	public List<WallPost> posts;
	public int numNewPosts;

	public SelfWallEvent(List<WallPost> posts, int numNewPosts) {
		this.posts = posts;
		this.numNewPosts = numNewPosts;
	}
	
	/** Returns the ID of the most recent post, or -1 if there are no posts */
	public int getNewestPostId() {
	    // Index 0 is treated as newest, so posts must arrive newest first. A null list and an
	    // empty one both give -1.
	    if(posts != null && posts.size() > 0) {
	        return posts.get(0).id;
	    }
	    return  -1;
	}
}
