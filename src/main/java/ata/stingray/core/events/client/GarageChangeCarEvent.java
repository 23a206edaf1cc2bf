/*
 * Event carrying either an owned Car or a CarType, where each constructor sets one field and
 * leaves the other null.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.techtree.CarType;

public class GarageChangeCarEvent {
    public Car car;
    public CarType carType;

    public GarageChangeCarEvent(CarType carType) {
        this.carType = carType;
    }

    public GarageChangeCarEvent(Car car) {
        this.car = car;
    }
}
