package ata.stingray.core.events.client;

import ata.stingray.core.resources.techtree.CarType;

/**
 * Triggered when a user selected a car in a dialog.
 */
public class CarSelectedDialogEvent {
    
    public CarType carType;
    
    /**
     * Carries a CarType rather than a Car instance, unlike CarSelectedEvent.
     */
    public CarSelectedDialogEvent(CarType carType) {
        this.carType = carType;
    }
}
