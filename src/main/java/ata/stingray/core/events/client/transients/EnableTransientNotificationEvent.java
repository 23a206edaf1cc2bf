/*
 * Event that turns transient notifications on or off, with a delay that the one-argument
 * constructor sets to 0.
 */
package ata.stingray.core.events.client.transients;

public class EnableTransientNotificationEvent {

    public boolean enable;
    public int delay;

    public EnableTransientNotificationEvent(boolean enable) {
        this.enable = enable;
        this.delay = 0;
    }

    public EnableTransientNotificationEvent(boolean enable, int delay) {
        this.enable = enable;
        this.delay = delay;
    }
}
