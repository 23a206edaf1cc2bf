/*
 * Orders car parts by ascending rarity, as reported against the tech tree given at construction,
 * by subtracting the two rarity codes.
 */
package ata.stingray.core.resources;

import ata.stingray.core.StingrayTechTree;

import java.util.Comparator;

public class PartRarityComparator implements Comparator<IDisplayableCarPart> {
    private StingrayTechTree techTree;
    
    public PartRarityComparator(StingrayTechTree techTree) {
        this.techTree = techTree;
    }
    
    @Override
    public int compare(IDisplayableCarPart lhs, IDisplayableCarPart rhs) {
        return lhs.getRarity(techTree) - rhs.getRarity(techTree);
    }
}
