/*
 * Listings response subtype, so it returns both game state and the listings.
 */
package ata.stingray.core.events.server.marketplace;

public class MarketplaceComponentPurchasedEvent extends MarketplaceListingsEvent {
}
