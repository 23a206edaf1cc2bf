/*
 * Sets the fader level of a named audio bus to faderLevel. Both fields are final.
 */
package ata.apekit.events.media;

public class SetAudioBusFaderLevelEvent {
    public final String busName;
    public final float faderLevel;

    public SetAudioBusFaderLevelEvent(String busName, float faderLevel) {
        this.busName = busName;
        this.faderLevel = faderLevel;
    }
}
