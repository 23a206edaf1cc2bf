/*
 * Game state response that also reports the id of the part that was equipped.
 */
package ata.stingray.core.events.server.car;

import ata.stingray.core.events.server.GameStateEvent;

public class EquipPartEvent extends GameStateEvent {
    public int equippedPartId;
}
