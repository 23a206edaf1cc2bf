/*
 * Holds an ArrayList of CarType values, kept by reference exactly as the constructor receives it.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.techtree.CarType;

import java.util.ArrayList;

public class DisplayNewCarsUnlockedDialog {

    public ArrayList<CarType> newCars;

    public DisplayNewCarsUnlockedDialog(ArrayList<CarType> newCars) {
        this.newCars = newCars;
    }
}
