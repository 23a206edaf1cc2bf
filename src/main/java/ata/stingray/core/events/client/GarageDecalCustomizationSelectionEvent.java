/*
 * Garage customization selection event subtype for decals, adding nothing to its parent's fields.
 */
package ata.stingray.core.events.client;

public class GarageDecalCustomizationSelectionEvent extends GarageCustomizationSelectionEvent {

    public GarageDecalCustomizationSelectionEvent(boolean purchasable, String description) {
        super(purchasable, description);
    }
}
