/*
 * Counts per car, and optionally per category, of new part ids and of parts ready, both kept in
 * maps keyed first by car id and then by category string. The count methods return 0 when the car
 * or category has no entry, and a null category sums over every category of that car.
 * getTotalCount adds the two kinds together.
 */
package ata.stingray.core.events.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewCarPartCountsEvent {

    public HashMap<Integer, HashMap<String, List<Integer>>> newParts = new HashMap<>();
    public HashMap<Integer, HashMap<String, Integer>> partsReady = new HashMap<>();

    public NewCarPartCountsEvent(
            HashMap<Integer, HashMap<String, List<Integer>>> newParts,
            HashMap<Integer, HashMap<String, Integer>> partsReady) {

        this.newParts = newParts;
        this.partsReady = partsReady;
    }

    public int getNewPartsCount(int carId) {
        return getNewPartsCount(carId, null);
    }

    /**
     * Returns the stored list itself, or null for an unknown category, and the car must already
     * have an entry in newParts because its map is used without a null check.
     */
    public List<Integer> getNewPartIds(int carId, @NotNull String category) {
        HashMap<String, List<Integer>> newPartsForCar = newParts.get(carId);
        return newPartsForCar.get(category);
    }

    public int getNewPartsCount(int carId, @Nullable String category) {
        HashMap<String, List<Integer>> newPartsForCar = newParts.get(carId);
        if(newPartsForCar != null) {
            if(category == null) {
                int total = 0;
                for(Map.Entry<String, List<Integer>> entry : newPartsForCar.entrySet()) {
                    // Sums list sizes, so a part id listed twice in one category counts twice.
                    total += entry.getValue().size();
                }
                return total;
            } else {
                List<Integer> partIds = newPartsForCar.get(category);
                if(partIds != null) return partIds.size();
            }
        }
        return 0;
    }

    public int getPartsReadyCount(int carId) {
        return getPartsReadyCount(carId, null);
    }

    public int getPartsReadyCount(int carId, @Nullable String category) {
        HashMap<String, Integer> partsReadyForCar = partsReady.get(carId);
        if(partsReadyForCar != null) {
            if(category == null) {
                int total = 0;
                for(Map.Entry<String, Integer> entry : partsReadyForCar.entrySet()) {
                    total += entry.getValue();
                }
                return total;
            } else {
                Integer count = partsReadyForCar.get(category);
                if(count != null) return count;
            }
        }
        return 0;
    }

    public int getTotalCount(int carId) {
        return getTotalCount(carId, null);
    }

    public int getTotalCount(int carId, @Nullable String category) {
        // Example: with newParts for car 5 as engine [1, 2] and tires [3], and partsReady as
        // engine 4, getTotalCount(5) is 3 + 4 = 7 and getTotalCount(5, "tires") is 1 + 0 = 1.
        return getNewPartsCount(carId, category) + getPartsReadyCount(carId, category);
    }
}
