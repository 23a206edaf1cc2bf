/*
 * Requests stopping an instance of a named audio event with a MediaManager.StopMode. Omitted
 * arguments default to identifier 0 and ALLOW_FADEOUT, so new StopAudioInstanceEvent(name) equals
 * (name, 0, ALLOW_FADEOUT).
 */
package ata.apekit.events.media;

import ata.apekit.media.MediaManager;

public class StopAudioInstanceEvent
        extends BaseAudioInstanceEvent {
    public final MediaManager.StopMode stopMode;

    public StopAudioInstanceEvent(String eventName) {
        this(eventName, 0);
    }

    public StopAudioInstanceEvent(String eventName, int identifier) {
        this(eventName, identifier, MediaManager.StopMode.ALLOW_FADEOUT);
    }

    public StopAudioInstanceEvent(String eventName,
                                  int identifier,
                                  MediaManager.StopMode stopMode) {
        super(eventName, identifier);

        this.stopMode = stopMode;
    }
}
