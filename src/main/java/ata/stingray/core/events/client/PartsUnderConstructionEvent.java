/*
 * Queries over the parts under construction, held in a SparseArray. The category and car filters
 * resolve each part through the tech tree, going from its typeId to a Part and from the Part's
 * categoryId to a PartCategory, and then compare the category string.
 */
package ata.stingray.core.events.client;

import android.util.SparseArray;

import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;

public class PartsUnderConstructionEvent {
    public SparseArray<UserPart> partsUnderConstruction;

    public PartsUnderConstructionEvent(SparseArray<UserPart> partsUnderConstruction) {
        this.partsUnderConstruction = partsUnderConstruction;
    }

    public int getPartsUnderConstructionCount() {
        return partsUnderConstruction.size();
    }

    public int getPartsUnderConstructionCount(StingrayTechTree techTree, String category) {
        int count = 0;
        for (int i = 0; i < partsUnderConstruction.size(); i++) {
            UserPart userPart = partsUnderConstruction.valueAt(i);
            // Each typeId must resolve in the tech tree, since the Part and PartCategory are used
            // without null checks.
            Part part = techTree.getPart(userPart.typeId);
            PartCategory partCategory = techTree.getPartCategory(part.categoryId);

            // Counts across every car, unlike getLowestTimeToCompletion, which also matches carId.
            if (partCategory.category.equals(category)) {
                count++;
            }
        }
        return count;
    }

    public long getLowestTimeToCompletion(StingrayTechTree techTree, String category, int carId) {
        long time = Long.MAX_VALUE;
        for (int i = 0; i < partsUnderConstruction.size(); i++) {
            UserPart userPart = partsUnderConstruction.valueAt(i);
            Part part = techTree.getPart(userPart.typeId);
            PartCategory partCategory = techTree.getPartCategory(part.categoryId);

            if (partCategory.category.equals(category)) {
                if (userPart.builtTime < time && part.carId == carId) {
                    time = userPart.builtTime;
                }
            }
        }
        // Example: matching parts with builtTime 300 and 120 give 120, and with no match the
        // Long.MAX_VALUE sentinel becomes 0.
        return (time < Long.MAX_VALUE) ? time : 0;
    }

    public long getHighestTimeToCompletion() {
        // Scans every part regardless of category or car, and an empty array yields 0.
        long time = 0;
        for (int i = 0; i < partsUnderConstruction.size(); i++) {
            UserPart userPart = partsUnderConstruction.valueAt(i);
            if (userPart.builtTime > time) {
                time = userPart.builtTime;
            }
        }

        return time;
    }
}
