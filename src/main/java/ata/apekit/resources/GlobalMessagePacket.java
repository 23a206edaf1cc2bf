/*
 * Response event carrying a single GlobalMessage in its response field.
 */
package ata.apekit.resources;

import ata.apekit.events.ResponseEvent;

public class GlobalMessagePacket extends ResponseEvent {
    public GlobalMessage response;
}
