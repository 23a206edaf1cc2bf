/*
 * Pauses or resumes a named audio bus according to isPaused. Both fields are final.
 */
package ata.apekit.events.media;

public class SetAudioBusPausedEvent {
    public final String busName;
    public final boolean isPaused;

    public SetAudioBusPausedEvent(String busName, boolean isPaused) {
        this.busName = busName;
        this.isPaused = isPaused;
    }
}
