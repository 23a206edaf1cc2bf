package ata.stingray.core.events.client;

import android.util.SparseArray;

import ata.stingray.core.resources.Car;

/**
 * Event containing an up-to-date copy of the user's {@see Car} list
 */
public class CarsEvent {

    public SparseArray<Car> cars;
    public int currentCarId;

    /**
     * Creates a new CarsEvent with the new car map & currentCarId
     */
    public CarsEvent(SparseArray<Car> cars, int currentCarId) {
        this.cars = cars;
        this.currentCarId = currentCarId;
    }

    /**
     * @return the Car object for the user's current car, or null if one of the params is invalid
     */
    public Car getCurrentCar() {
        // SparseArray.get returns null when currentCarId has no entry, so callers must handle null
        // even with cars set.
        return cars != null ? cars.get(currentCarId) : null;
    }
}
