/*
 * Response event whose only payload is a single boolean response.
 */
package ata.apekit.resources;

import ata.apekit.events.ResponseEvent;

public class ResponsePacket extends ResponseEvent {
    public boolean response;
}
