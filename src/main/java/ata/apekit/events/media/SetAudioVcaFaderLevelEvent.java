/*
 * Sets the fader level of a named VCA to faderLevel. Both fields are final.
 */
package ata.apekit.events.media;

public class SetAudioVcaFaderLevelEvent {
    public final String vcaName;
    public final float faderLevel;

    public SetAudioVcaFaderLevelEvent(String vcaName, float faderLevel) {
        this.vcaName = vcaName;
        this.faderLevel = faderLevel;
    }
}
