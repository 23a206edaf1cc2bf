/*
 * Event carrying a list of integer car ids for unlocked promos.
 */
package ata.stingray.core.events.client;

import java.util.List;

public class UnlockedCarPromosEvent {
    public List<Integer> cars;

    public UnlockedCarPromosEvent(List<Integer> cars) {
        this.cars = cars;
    }
}
