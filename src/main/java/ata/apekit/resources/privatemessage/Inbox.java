/*
 * Pairs a list of message previews with the total unread message count.
 */
package ata.apekit.resources.privatemessage;

import java.util.List;

public class Inbox {
    public List<PrivateMessagePreview> previews;
    public int totalUnreadMessageCount;
}
