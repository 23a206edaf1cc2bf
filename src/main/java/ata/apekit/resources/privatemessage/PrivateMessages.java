/*
 * A batch of messages with one other user, plus that conversation's unread count and the overall
 * one.
 */
package ata.apekit.resources.privatemessage;

import java.util.List;

public class PrivateMessages {
    public int otherUserId;
    public int unreadMessagesCount;
    public int totalUnreadMessageCount;
    public List<PrivateMessage> messages;
}
