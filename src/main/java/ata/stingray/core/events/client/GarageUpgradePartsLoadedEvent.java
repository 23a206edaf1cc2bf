/*
 * Event whose type field holds one of the BUILT or PIECES constants declared here.
 */
package ata.stingray.core.events.client;

public class GarageUpgradePartsLoadedEvent {
    public static final int BUILT = 0;
    public static final int PIECES = 1;
    public int type;

    public GarageUpgradePartsLoadedEvent(int type) {
        this.type = type;
    }
}
