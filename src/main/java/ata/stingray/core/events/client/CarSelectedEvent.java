package ata.stingray.core.events.client;

import ata.stingray.core.resources.Car;

/**
 * Triggered when the user selects a given {@see Car} instance to view
 */
public class CarSelectedEvent {

    public Car car;

    /**
     * Holds the given Car instance itself; null is not rejected here.
     */
    public CarSelectedEvent(Car car) {
        this.car = car;
    }
}
