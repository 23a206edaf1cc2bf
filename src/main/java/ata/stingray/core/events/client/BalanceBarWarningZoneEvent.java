package ata.stingray.core.events.client;

/**
 * Dispatched when the balance bar's absolute velocity is in or out of the warning zone.
 * The warning zone starts a bit from the middle of the screen, until it nears the barrier
 */
public class BalanceBarWarningZoneEvent {

    /**
     * True while inside the warning zone, false once it has left.
     */
    public boolean inWarningZone;

    public BalanceBarWarningZoneEvent(boolean inWarningZone) {
        this.inWarningZone = inWarningZone;
    }

}
