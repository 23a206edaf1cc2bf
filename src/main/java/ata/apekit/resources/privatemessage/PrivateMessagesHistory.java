/*
 * The message list for the conversation with one other user id.
 */
package ata.apekit.resources.privatemessage;

import java.util.List;

public class PrivateMessagesHistory {
    public int otherUserId;
    public List<PrivateMessage> messages;
}
