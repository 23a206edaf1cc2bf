/*
 * Wraps one PartComponent, which is set through the constructor and kept in a public field.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.techtree.PartComponent;

public class DisplayMarketplaceBidEvent {

    public PartComponent component;

    public DisplayMarketplaceBidEvent(PartComponent component) {
        this.component = component;
    }
}
