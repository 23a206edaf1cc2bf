/*
 * Response event whose payload is an Inbox of previews and the unread total.
 */
package ata.apekit.resources.privatemessage;

import ata.apekit.events.ResponseEvent;

public class InboxPacket extends ResponseEvent {
    public Inbox response;
}
