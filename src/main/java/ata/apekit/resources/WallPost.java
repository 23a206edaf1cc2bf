/*
 * Data holder for a post: its id, the author User, a long timestamp and the comment text.
 */
package ata.apekit.resources;

public class WallPost {
    public int id;
    public User user;
    public long timestamp;
    public String comment;
}
