/*
 * Mutes or unmutes a named audio bus according to isMuted. Both fields are final.
 */
package ata.apekit.events.media;

public class SetAudioBusMuteEvent {
    public final String busName;
    public final boolean isMuted;

    public SetAudioBusMuteEvent(String busName, boolean isMuted) {
        this.busName = busName;
        this.isMuted = isMuted;
    }
}
