/*
 * Game state response that also reports the id of the part that was unequipped.
 */
package ata.stingray.core.events.server.car;

import ata.stingray.core.events.server.GameStateEvent;

public class UnequipPartEvent extends GameStateEvent {
    public int unequippedPartId;
}
