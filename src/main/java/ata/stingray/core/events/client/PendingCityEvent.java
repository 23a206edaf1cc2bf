/*
 * Event carrying the integer id of a pending city.
 */
package ata.stingray.core.events.client;

public class PendingCityEvent {

    public int cityId;

    public PendingCityEvent(int cityId) {
        this.cityId = cityId;
    }
}
