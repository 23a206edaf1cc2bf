/*
 * Game-state event carrying four public integer amounts, bonusCash, bonusExp, bonusCrate and
 * bonusPremium, each zero until set.
 */
package ata.stingray.core.events.server.turf;

import ata.stingray.core.events.server.GameStateEvent;

public class RetrieveBonusEvent extends GameStateEvent {

    public int bonusCash;
    public int bonusExp;
    public int bonusCrate;
    public int bonusPremium;

    public RetrieveBonusEvent() {
        super();
    }
}
