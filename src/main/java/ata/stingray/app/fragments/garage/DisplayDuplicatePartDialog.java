/*
 * Holds the car, the part category name and the list of duplicate user parts given to the
 * constructor, keeping that same list object rather than a copy.
 */
package ata.stingray.app.fragments.garage;

import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.UserPart;

import java.util.ArrayList;

public class DisplayDuplicatePartDialog {
    Car car;
    String partCategory;
    ArrayList<UserPart> duplicateParts;

    public DisplayDuplicatePartDialog(Car car, String partCategory,
                                      ArrayList<UserPart> duplicateParts) {
        super();
        this.car = car;
        this.partCategory = partCategory;
        this.duplicateParts = duplicateParts;
    }
}
