package ata.stingray.core.events.client;

/**
 * Triggered when the balancing bar is in or out of the 'safe' zone. This is the area
 * from a certain distance from the middle to about half of the distance
 */
public class BalanceBarSafeZoneEvent {

    /**
     * True on entering the safe zone, false on leaving it.
     */
    public boolean inSafeZone;

    public BalanceBarSafeZoneEvent(boolean inSafeZone) {
        this.inSafeZone = inSafeZone;
    }
}
