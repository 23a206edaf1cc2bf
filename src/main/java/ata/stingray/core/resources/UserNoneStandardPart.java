package ata.stingray.core.resources;

import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.resources.techtree.PartCategory;

/**
 * An implementation of IDisplayableCarPart to represent the none standard part.
 * None non standard part will still have the category, so that when a car is equipped with a none
 * standard part, it can still show which part category it is.
 */
public class UserNoneStandardPart implements IDisplayableCarPart {

    /**
     * Only the category is kept, so the slot can still show which category has no part.
     */
    private PartCategory partCategory;

    public UserNoneStandardPart(PartCategory partCategory) {
        this.partCategory = partCategory;
    }

    @Override
    public PartCategory getPartCategory(StingrayTechTree tree) {
        return partCategory;
    }

    @Override
    public String getPartName(StingrayTechTree tree) {
        return "None";
    }

    @Override
    public PartStats getPartStats() {
        // A fresh PartStats per call, so callers cannot affect each other's result.
        return new PartStats();
    }

    @Override
    public int getRarity(StingrayTechTree tree) {
        // -1 sets this apart from UserStockPart, which reports 0. Both report id 0.
        return -1;
    }

    @Override
    public int getId() {
        return 0;
    }
}
