/*
 * Marketplace settings: the number of listing slots and the cost of a permanent slot.
 */
package ata.stingray.core.resources;

public class MarketplaceConfig {
	public int listingSlots;
	public int permanentSlotCost;
}
