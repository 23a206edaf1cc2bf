/*
 * Requests triggering a cue on an audio event, with the cue chosen by name (ByName) or by position
 * (ByIndex). The abstract base only forwards the event name and identifier, defaulting identifier
 * to 0, and each nested class adds its selector. KeyOff extends ByName with the cue name fixed to
 * keyOff, so an instanceof ByName check also matches it.
 */
package ata.apekit.events.media;

public abstract class TriggerAudioCueEvent
        extends BaseAudioInstanceEvent {
    public static final String KEYOFF_CUE = "keyOff";

    protected TriggerAudioCueEvent(String eventName) {
        super(eventName);
    }

    protected TriggerAudioCueEvent(String eventName, Integer identifier) {
        super(eventName, identifier);
    }

    /** Constructs a TriggerAudioCueEvent for the keyOff cue */
    public static class KeyOff
            extends TriggerAudioCueEvent.ByName {
        /**
         * Supplies KEYOFF_CUE as the cue name. new KeyOff(e) therefore carries the same fields as
         * new ByName(e, "keyOff") and differs only in its type.
         */
        public KeyOff(String eventName) {
            super(eventName, KEYOFF_CUE);
        }

        public KeyOff(String eventName, Integer identifier) {
            super(eventName, identifier, KEYOFF_CUE);
        }
    }

    /** Constructs a TriggerAudioCueEvent using the cue name */
    public static class ByName
            extends TriggerAudioCueEvent {
        public final String cueName;

        public ByName(String eventName, String cueName) {
            super(eventName);

            this.cueName = cueName;
        }

        public ByName(String eventName, Integer identifier, String cueName) {
            super(eventName, identifier);

            this.cueName = cueName;
        }
    }

    /** Constructs a TriggerAudioCueEvent using the cue index */
    public static class ByIndex
            extends TriggerAudioCueEvent {
        public final int cueIndex;

        public ByIndex(String eventName, int cueIndex) {
            super(eventName);

            this.cueIndex = cueIndex;
        }

        public ByIndex(String eventName, Integer identifier, int cueIndex) {
            super(eventName, identifier);

            this.cueIndex = cueIndex;
        }
    }
}
