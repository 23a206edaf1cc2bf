/*
 * Event carrying an immutable flag for bypassing the next resume connection.
 */
package ata.stingray.core.events.client;

public class SetBypassNextResumeConnectionEvent {
    public final boolean bypass;

    public SetBypassNextResumeConnectionEvent(boolean bypass) {
        this.bypass = bypass;
    }
}
