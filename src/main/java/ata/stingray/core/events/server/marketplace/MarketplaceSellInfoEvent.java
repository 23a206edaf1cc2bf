/*
 * Plain response, with no game state, giving premium listing cost, remaining listings and average
 * price.
 */
package ata.stingray.core.events.server.marketplace;

import ata.apekit.events.ResponseEvent;

public class MarketplaceSellInfoEvent extends ResponseEvent {
    public int premiumListingCost;

    public int listingsRemaining;

    public int averagePrice;
}
