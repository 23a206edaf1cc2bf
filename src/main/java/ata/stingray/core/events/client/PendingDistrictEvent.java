/*
 * Event carrying a collection of new district ids.
 */
package ata.stingray.core.events.client;

import java.util.Collection;

public class PendingDistrictEvent {

    public Collection<Integer> newDistricts;

    public PendingDistrictEvent(Collection<Integer> newDistricts) {
        this.newDistricts = newDistricts;
    }
}
