package ata.stingray.core.resources;

/**
 * Represents the status of a particular turf progression point
 */
public class TurfProgression {

    /**
     * Turf progression id
     */
    public int id;

    /**
     * The number of stars completed for this progression
     */
    public int stars;

    /**
     * The user's best recorded time for this turf
     */
    public int bestRaceTime;

    /**
     * Whether this turf still has a bonus, 0 for no bonus
     */
    public int bonusType;

    /**
     * Any positive best time counts as completed. A value of 0 or below means no recorded race.
     */
    public boolean isCompleted() {
        return bestRaceTime > 0;
    }

    public boolean hasBonus() {
        return bonusType > 0;
    }

}
