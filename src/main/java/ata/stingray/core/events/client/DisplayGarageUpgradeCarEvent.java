/*
 * Wraps a single display flag that is set through the constructor.
 */
package ata.stingray.core.events.client;

public class DisplayGarageUpgradeCarEvent {

    public boolean display;

    public DisplayGarageUpgradeCarEvent(boolean display) {
        this.display = display;
    }
}
