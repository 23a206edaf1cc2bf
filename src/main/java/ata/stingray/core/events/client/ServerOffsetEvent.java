/*
 * Event carrying a server offset value as a long.
 */
package ata.stingray.core.events.client;

public class ServerOffsetEvent {
    public long serverOffset;

    public ServerOffsetEvent(long serverOffset) {
        this.serverOffset = serverOffset;
    }
}
