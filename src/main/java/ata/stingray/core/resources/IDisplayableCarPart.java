/*
 * Contract for displayable car parts: an id, stats, and a name, category and rarity looked up
 * through a StingrayTechTree, plus a Status enum of install states.
 */
package ata.stingray.core.resources;

import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.resources.techtree.PartCategory;

public interface IDisplayableCarPart {
    public String getPartName(StingrayTechTree techTreeHelper);
    public PartCategory getPartCategory(StingrayTechTree techTreeHelper);
    int getId();
    PartStats getPartStats();
    int getRarity(StingrayTechTree techTreeHelper);
	enum Status {
		UNINSTALLED,
		INSTALLED,
		INSTALLING,
		UNINSTALLING
	}
}
