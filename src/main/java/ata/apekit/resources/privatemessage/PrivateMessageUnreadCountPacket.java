/*
 * Response event with an unread count as a boxed Integer, so it can be null.
 */
package ata.apekit.resources.privatemessage;

import ata.apekit.events.ResponseEvent;

public class PrivateMessageUnreadCountPacket extends ResponseEvent {
    public Integer response;
}
