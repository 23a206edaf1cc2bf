/*
 * Plain field holder describing an area, its refresh cost and unlock requirement.
 */
package ata.stingray.core.resources;

public class Area {

	public int id;
	public String name;
	public boolean active;
	public int refreshCost;
	public int unlockAchievementId;
	public int unlockAchievementLevel;
}
