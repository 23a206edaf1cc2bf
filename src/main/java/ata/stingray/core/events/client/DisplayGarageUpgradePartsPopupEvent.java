/*
 * Bundles a Car and a Part, both stored exactly as they are passed to the constructor.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.techtree.Part;

public class DisplayGarageUpgradePartsPopupEvent {
    
    public Car car;
    public Part part;

    public DisplayGarageUpgradePartsPopupEvent(Car car, Part part) {
        this.car = car;
        this.part = part;
    }
}
