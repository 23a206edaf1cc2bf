/*
 * Response event whose payload is a PrivateMessages batch.
 */
package ata.apekit.resources.privatemessage;

import ata.apekit.events.ResponseEvent;

public class PrivateMessagesPacket extends ResponseEvent {
    public PrivateMessages response;
}
