/*
 * Garage customization selection event for rims, adding an integer id to the purchasable flag and
 * description.
 */
package ata.stingray.core.events.client;

public class GarageRimCustomizationSelectionEvent extends GarageCustomizationSelectionEvent {
    public int id;

    public GarageRimCustomizationSelectionEvent(boolean purchasable, String description, int id) {
        super(purchasable, description);
        this.id = id;
    }
}
