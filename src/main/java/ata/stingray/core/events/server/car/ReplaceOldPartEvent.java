/*
 * Game state response that reports both the equipped part id and the sold part id.
 */
package ata.stingray.core.events.server.car;

import ata.stingray.core.events.server.GameStateEvent;

public class ReplaceOldPartEvent extends GameStateEvent {

    public int equippedPartId;
    public int soldPartId;
}
