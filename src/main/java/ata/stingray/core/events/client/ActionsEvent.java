/*
 * Holds an array of RaceLine.Action values and a short type, both stored by reference without
 * copying.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.race.v2.RaceLine;

public class ActionsEvent {

    public RaceLine.Action [] actions;
    public short type;

    public ActionsEvent(RaceLine.Action [] myActions, short type) {
        actions = myActions;
        this.type = type;
    }
}
