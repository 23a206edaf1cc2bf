/*
 * Response event whose payload is a single PrivateMessage.
 */
package ata.apekit.resources.privatemessage;

import ata.apekit.events.ResponseEvent;

public class PrivateMessagePacket extends ResponseEvent {
    public PrivateMessage response;
}
