/*
 * Holds one integer userId, assigned by its single constructor.
 */
package ata.stingray.core.events.client;

public class DisplayProfileWallEvent {

    public int userId;

    public DisplayProfileWallEvent(int userId) {
        this.userId = userId;
    }
}
