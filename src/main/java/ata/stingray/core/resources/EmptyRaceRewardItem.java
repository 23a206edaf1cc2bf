package ata.stingray.core.resources;

/**
 * A pseudo-fake race reward with an empty description.
 */
public class EmptyRaceRewardItem extends RaceRewardItem {
	public EmptyRaceRewardItem() {
		description = "";
	}
}
