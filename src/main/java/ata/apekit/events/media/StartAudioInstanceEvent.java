/*
 * Requests starting an instance of a named audio event, with initial parameter values and an
 * optional MediaManager.Callback. Every shorter constructor chains into the four-argument one.
 * Where a value is omitted, it fills identifier 0, an empty parameter array and a null callback.
 */
package ata.apekit.events.media;

import ata.apekit.media.MediaManager;

public class StartAudioInstanceEvent
        extends BaseAudioInstanceEvent {
    public final float[] parameterValues;
    public final MediaManager.Callback callback;

    public StartAudioInstanceEvent(String eventName) {
        // The literal 0 boxes to Integer, so this calls the (String, Integer) overload. That
        // overload then reaches the full constructor with empty parameters and no callback.
        this(eventName, 0);
    }

    public StartAudioInstanceEvent(String eventName, MediaManager.Callback callback) {
        this(eventName, 0, new float[] {}, callback);
    }

    public StartAudioInstanceEvent(String eventName, Integer identifier) {
        this(eventName, identifier, new float[] {});
    }

    public StartAudioInstanceEvent(String eventName, float[] parameterValues) {
        this(eventName, 0, parameterValues, null);
    }

    public StartAudioInstanceEvent(String eventName, Integer identifier, float[] parameterValues) {
        this(eventName, identifier, parameterValues, null);
    }

    public StartAudioInstanceEvent(String eventName,
                                   Integer identifier,
                                   float[] parameterValues,
                                   MediaManager.Callback callback) {
        super(eventName, identifier);

        this.parameterValues = parameterValues;
        this.callback = callback;
    }
}
