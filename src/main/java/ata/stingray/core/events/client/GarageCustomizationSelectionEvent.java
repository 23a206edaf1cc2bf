/*
 * Base event for a garage customization selection, holding whether it can be bought and its
 * description.
 */
package ata.stingray.core.events.client;

public class GarageCustomizationSelectionEvent {
    public boolean purchasable;
    public String description;

    public GarageCustomizationSelectionEvent(boolean purchasable, String description) {
        this.purchasable = purchasable;
        this.description = description;
    }
}
