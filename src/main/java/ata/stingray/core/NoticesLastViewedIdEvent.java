/*
 * Carries one mutable int, the last viewed notice id, as an event.
 */
package ata.stingray.core;

public class NoticesLastViewedIdEvent {
    public int lastViewedId;

    public NoticesLastViewedIdEvent(int lastViewedId) {
        this.lastViewedId = lastViewedId;
    }
}
