/*
 * Response event whose payload is a single Relationship.
 */
package ata.apekit.resources.relationship;

import ata.apekit.events.ResponseEvent;

public class RelationshipBlockPacket extends ResponseEvent {
    public Relationship response;
}
