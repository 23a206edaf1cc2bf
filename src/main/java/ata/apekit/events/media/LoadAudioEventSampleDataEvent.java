/*
 * Requests loading sample data for one or more audio events. A single name is wrapped in a
 * one-element array, so eventNames covers both cases.
 */
package ata.apekit.events.media;

public class LoadAudioEventSampleDataEvent {
    public String[] eventNames;

    public LoadAudioEventSampleDataEvent(String eventName) {
        eventNames = new String[] {
            eventName
        };
    }

    public LoadAudioEventSampleDataEvent(String[] eventNames) {
        this.eventNames = eventNames;
    }
}
