/*
 * Event carrying a queuing flag and a makeAwesome flag, where the one-argument constructor leaves
 * makeAwesome false.
 */
package ata.stingray.core.events.client;

public class QueueUpdateAnimationsEvent {
    public boolean isQueuing;
    public boolean makeAwesome;

    public QueueUpdateAnimationsEvent(boolean isQueuing) {
        this.isQueuing = isQueuing;
    }

    public QueueUpdateAnimationsEvent(boolean isQueuing, boolean makeAwesome) {
        this.isQueuing = isQueuing;
        this.makeAwesome = makeAwesome;
    }
}
