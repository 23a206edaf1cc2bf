package ata.stingray.core.resources;

import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.services.DateManager;

/**
 * Represents a portion of the state of a turf
 */
public class TurfState {

    /**
     * The id of the progression
     */
    public int id;

    /**
     * The number of stars
     */
    public int stars;

    public int pvpId = -1;

    // Turf ownership
    public DriverShallow owner;
    public Turf.Status status;

    /**
     * The turf format
     */
    public TurfType.Format format;

    public int cityId;
    public int districtId;
    public int positionId;

    /**
     * Turf resources fields
     */

    public float earningsPerSecond = 0;
    public float earningsCap = 0;
    public long lastCollectedDate = 0;

    public boolean underAttack;

    /**
     * Whether this turf still has a bonus, 0 for no bonus
     */
    public int bonusType;

    public TurfState() {}

    public boolean hasPendingResources(DateManager dateManager) {
        return producesResources() &&
                timeUntilPendingResources(dateManager) <= 0;
    }

    public boolean producesResources() {
        // Both values must be positive. timeUntilPendingResources divides by earningsPerSecond, so
        // call it only after this check, as hasPendingResources does.
        return earningsPerSecond > 0 && earningsCap > 0;
    }

    /**
     * Returns the time until pending resources in the turf can be collected.
     * @param dateManager
     * @return Time in milliseconds
     */
    public long timeUntilPendingResources(DateManager dateManager) {
        // Wait is max(cap/10, 1) over the per-second rate, truncated to whole seconds and then
        // scaled to ms. lastCollectedDate is in seconds. Example: cap 600 at 0.5 per second gives
        // 120000 ms minus the time since collection. Zero or negative means ready.
        float minutesUntilCap = earningsCap / 10f <= 1f ? 1f : earningsCap/10f;
        return (long)(minutesUntilCap/earningsPerSecond) * 1000l -
                (dateManager.getCurrentServerTimeMillis() - lastCollectedDate * 1000l);
    }
}
