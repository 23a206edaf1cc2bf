/*
 * Requests setting one parameter of an audio event to parameterValue, with the parameter chosen
 * either by name (ByName) or by position (ByIndex). The abstract base holds the value plus the
 * event name and identifier it inherits. The two nested subclasses add the selector, so a consumer
 * tells the forms apart by type. Constructors without an identifier go through the one-argument
 * base constructor, which sets identifier to 0.
 */
package ata.apekit.events.media;

public abstract class SetAudioParameterEvent
        extends BaseAudioInstanceEvent {
    public final float parameterValue;

    protected SetAudioParameterEvent(String eventName, float parameterValue) {
        super(eventName);
        this.parameterValue = parameterValue;
    }

    protected SetAudioParameterEvent(String eventName, Integer identifier, float parameterValue) {
        super(eventName, identifier);
        this.parameterValue = parameterValue;
    }

    /** Constructs a SetAudioParameterEvent using the parameter name */
    public static class ByName
            extends SetAudioParameterEvent {
        public final String parameterName;

        public ByName(String eventName,
                      String parameterName,
                      float parameterValue) {
            super(eventName, parameterValue);
            this.parameterName = parameterName;
        }

        public ByName(String eventName,
                      Integer identifier,
                      String parameterName,
                      float parameterValue) {
            super(eventName, identifier, parameterValue);
            this.parameterName = parameterName;
        }
    }

    /** Constructs a SetAudioParameterEvent using the parameter index */
    public static class ByIndex
            extends SetAudioParameterEvent {
        public final int parameterIndex;

        public ByIndex(String eventName,
                       float parameterValue) {
            super(eventName, parameterValue);
            // With no index given, parameter index 0 is used.
            this.parameterIndex = 0;
        }

        /**
         * Takes an index but no identifier, so identifier becomes 0. For example, new ByIndex("e",
         * 2, 0.5f) targets parameter 2 with identifier 0.
         */
        public ByIndex(String eventName,
                       int parameterIndex,
                       float parameterValue) {
            super(eventName, parameterValue);
            this.parameterIndex = parameterIndex;
        }

        public ByIndex(String eventName,
                       Integer identifier,
                       int parameterIndex,
                       float parameterValue) {
            super(eventName, identifier, parameterValue);
            this.parameterIndex = parameterIndex;
        }
    }
}
