/*
 * Describes a city: its map config, which cars and class or performance ranges it allows, its boss
 * settings, unlock achievement and a map of districts keyed by district id. Each nested District
 * lists its turf ids. getAllTurfIds walks the districts and concatenates their turf lists.
 */
package ata.stingray.core.resources.techtree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class City {
    public int id;
    public String name;
    public String description;
    public String mapConfig;
    public boolean active;
    public List<Integer> validCars;
    public String minCarClass;
    public String maxCarClass;
    public int minPerformancePoints;
    public int maxPerformancePoints;
    public int bossLevel;
    public int bossDistrictId;
    public int bossAvatarType;
    public int bossAvatarId;
    public Map<Integer, District> districts; // Key = District ID
    public int sortRank;
    public int unlockAchievementId;
    public int unlockAchievementLevel;

    public static class District {
        public String name;
        public int id;
        public List<Integer> turfs;
        public boolean pvp;
    }

    /**
     * Builds a new list on each call in the districts map's iteration order; duplicate turf ids
     * are kept. districts must be non-null, but districts whose turfs list is null are skipped.
     * Example: districts with turfs [4, 5], null and [9] give [4, 5, 9].
     */
    public List<Integer> getAllTurfIds() {
        ArrayList<Integer> allTurfIds = new ArrayList<Integer>();
        for (City.District district : districts.values()) {
            if (district.turfs == null) {
                continue;
            }
            allTurfIds.addAll(district.turfs);
        }
        return allTurfIds;
    }
}
