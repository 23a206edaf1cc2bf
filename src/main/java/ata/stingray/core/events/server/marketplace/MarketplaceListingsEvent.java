/*
 * Game state response that also carries the current list of marketplace listings.
 */
package ata.stingray.core.events.server.marketplace;

import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.resources.Listing;

import java.util.List;

public class MarketplaceListingsEvent extends GameStateEvent {
    public List<Listing> listings;
}
