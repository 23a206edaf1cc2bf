/*
 * Base for audio requests aimed at a named event. identifier is an extra Integer key that defaults
 * to 0 when omitted. Both fields are final.
 */
package ata.apekit.events.media;

public class BaseAudioInstanceEvent {
    public final String eventName;
    public final Integer identifier;

    public BaseAudioInstanceEvent(String eventName) {
        this(eventName, 0);
    }

    public BaseAudioInstanceEvent(String eventName, Integer identifier) {
        this.eventName = eventName;
        this.identifier = identifier;
    }
}
