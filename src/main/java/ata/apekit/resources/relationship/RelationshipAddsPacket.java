/*
 * Response event whose payload is a list of Relationship entries.
 */
package ata.apekit.resources.relationship;

import ata.apekit.events.ResponseEvent;

import java.util.List;

public class RelationshipAddsPacket extends ResponseEvent {
    public List<Relationship> response;
}
