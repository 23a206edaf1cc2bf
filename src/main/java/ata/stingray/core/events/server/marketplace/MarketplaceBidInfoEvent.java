/*
 * Plain response, with no game state, giving remaining bids, premium bid cost, average price and
 * expiry.
 */
package ata.stingray.core.events.server.marketplace;

import ata.apekit.events.ResponseEvent;

public class MarketplaceBidInfoEvent extends ResponseEvent {
    public int bidsRemaining;
    public int premiumBidCost;
    public int averagePrice;
    public int expireDate;
}
