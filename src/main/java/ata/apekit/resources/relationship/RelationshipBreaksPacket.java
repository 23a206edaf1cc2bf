/*
 * Response event whose payload maps integer keys to boolean results.
 */
package ata.apekit.resources.relationship;

import ata.apekit.events.ResponseEvent;

import java.util.Map;

public class RelationshipBreaksPacket extends ResponseEvent {
    public Map<Integer, Boolean> response;
}
