/*
 * Event carrying unlocked cities as a SparseArray of integer lists, along with the current city
 * id.
 */
package ata.stingray.core.events.client;

import android.util.SparseArray;

import java.util.List;

public class UnlockedCitiesEvent {

    public SparseArray<List<Integer>> unlockedCities;
    public int currentCity;

    public UnlockedCitiesEvent(SparseArray<List<Integer>> unlockedCities, int currentCity) {
        this.unlockedCities = unlockedCities;
        this.currentCity = currentCity;
    }
}
