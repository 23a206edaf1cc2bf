/*
 * Game state response with a rewarded amount that stays 0 unless it is set.
 */
package ata.stingray.core.events.server.store;

import ata.stingray.core.events.server.GameStateEvent;

public class ProvisionProductEvent extends GameStateEvent {
    public int rewardedAmount = 0;
}
