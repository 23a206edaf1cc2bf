/*
 * Event carrying the CarType chosen in an unowned car selection.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.techtree.CarType;

public class UnownedCarSelectionEvent {

    public CarType carType;

    public UnownedCarSelectionEvent(CarType carType) {
        this.carType = carType;
    }
}
