package ata.stingray.core.events.client;

/**
 * Triggered to open up the view for allowing user's to buy NOS
 */
public class DisplayNosRefillEvent {

    public int carId;

    /**
     * Identifies the car by id alone, not by a Car object.
     */
    public DisplayNosRefillEvent(int carId) {
        this.carId = carId;
    }
}
