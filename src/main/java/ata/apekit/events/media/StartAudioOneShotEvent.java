/*
 * Requests a one-shot play of a named audio event with parameter values. If the values are
 * omitted, parameterValues is an empty array, not null.
 */
package ata.apekit.events.media;

public class StartAudioOneShotEvent {
    public final String eventName;
    public final float[] parameterValues;

    public StartAudioOneShotEvent(String eventName, float[] parameterValues) {
        this.eventName = eventName;
        this.parameterValues = parameterValues;
    }

    public StartAudioOneShotEvent(String eventName) {
        this.eventName = eventName;
        this.parameterValues = new float[] {};
    }
}
