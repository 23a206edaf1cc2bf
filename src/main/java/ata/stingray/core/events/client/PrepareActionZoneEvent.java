/*
 * Event carrying an action zone type as a short.
 */
package ata.stingray.core.events.client;

public class PrepareActionZoneEvent {
    public short type;

    public PrepareActionZoneEvent(short type) {
        this.type = type;
    }
}
