/*
 * Game state response that also reports the id of the part that was sold.
 */
package ata.stingray.core.events.server.car;

import ata.stingray.core.events.server.GameStateEvent;

public class SellPartEvent extends GameStateEvent {
    public int soldPartId;
}
