/*
 * Game state response with no extra fields, told apart only by its class.
 */
package ata.stingray.core.events.server.marketplace;

import ata.stingray.core.events.server.GameStateEvent;

public class MarketplaceListingCreatedEvent extends GameStateEvent {
}
