/*
 * UserStockPart stands in for a car's default part, so the stock slot can be displayed like a real
 * part. It keeps only the category given to it and returns fixed values for the name, rarity and
 * id.
 */
package ata.stingray.core.resources;

import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.resources.techtree.PartCategory;

/**
 * An implementation of IDisplayableCarPart to represent the stock default part.
 */
public class UserStockPart implements IDisplayableCarPart {

    private PartCategory partCategory;

    public UserStockPart(PartCategory partCategory) {
        this.partCategory = partCategory;
    }

    @Override
    public PartCategory getPartCategory(StingrayTechTree tree) {
        return partCategory;
    }

    @Override
    public String getPartName(StingrayTechTree tree) {
        return "Stock";
    }

    @Override
    public PartStats getPartStats() {
        // Each call returns a fresh default PartStats, so changing the result affects no other
        // caller.
        return new PartStats();
    }

    @Override
    public int getRarity(StingrayTechTree tree) {
        // Rarity 0 places stock below any built part's stage, and above the -1 used for the "None"
        // part.
        return 0;
    }

    @Override
    public int getId() {
        return 0;
    }
}
