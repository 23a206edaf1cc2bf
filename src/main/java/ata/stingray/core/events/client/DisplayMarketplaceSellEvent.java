/*
 * Holds a PartComponent and an integer relist amount, which one of its two constructors sets.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.techtree.PartComponent;

public class DisplayMarketplaceSellEvent {

    public PartComponent component;
    public int relistAmount;

    public DisplayMarketplaceSellEvent(PartComponent component) {
        // This constructor leaves relistAmount at its int default of zero.
        this.component = component;
    }

    public DisplayMarketplaceSellEvent(PartComponent component, int relistAmount) {
        this.component = component;
        this.relistAmount = relistAmount;
    }
}
