/*
 * Wraps a single int userId that is set when the object is built.
 */
package ata.stingray.core.events.client;

public class DisplayProfileWallPostEvent {

    public int userId;

    public DisplayProfileWallPostEvent(int userId) {
        this.userId = userId;
    }
}
