/*
 * Pairs a UserPart with an integer carId, both assigned once in the constructor.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.UserPart;

public class DisplayNewPartPopupEvent {

    public UserPart part;
    public int carId;

    public DisplayNewPartPopupEvent(UserPart part, int carId) {
        this.part = part;
        this.carId = carId;
    }
}
