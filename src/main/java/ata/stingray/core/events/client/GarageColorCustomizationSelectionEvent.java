/*
 * Garage customization selection event subtype for colors, adding nothing to its parent's fields.
 */
package ata.stingray.core.events.client;

public class GarageColorCustomizationSelectionEvent extends GarageCustomizationSelectionEvent {

    public GarageColorCustomizationSelectionEvent(boolean purchasable, String description) {
        super(purchasable, description);
    }
}
