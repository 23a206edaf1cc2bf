/*
 * Requests unloading sample data for one or more audio events. A single name is wrapped in a
 * one-element array.
 */
package ata.apekit.events.media;

public class UnloadAudioEventSampleDataEvent {
    public String[] eventNames;

    public UnloadAudioEventSampleDataEvent(String eventName) {
        eventNames = new String[] {
            eventName
        };
    }

    public UnloadAudioEventSampleDataEvent(String[] eventNames) {
        this.eventNames = eventNames;
    }
}
