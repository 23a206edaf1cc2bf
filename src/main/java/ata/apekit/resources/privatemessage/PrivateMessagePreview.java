/*
 * Pairs an avatar, a username and an unread count with one previewed message.
 */
package ata.apekit.resources.privatemessage;

public class PrivateMessagePreview {
    public int avatarId;
    public int avatarType;
    public int unreadMessagesCount;
    public String username;
    public PrivateMessage preview;
}
