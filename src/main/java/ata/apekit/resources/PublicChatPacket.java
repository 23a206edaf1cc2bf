/*
 * Response event whose response field wraps an ordered LinkedList of GlobalMessage entries.
 */
package ata.apekit.resources;

import ata.apekit.events.ResponseEvent;

import java.util.LinkedList;

public class PublicChatPacket extends ResponseEvent {
    public Response response;

    public class Response {
        public LinkedList<GlobalMessage> globalMessages;
    }
}
