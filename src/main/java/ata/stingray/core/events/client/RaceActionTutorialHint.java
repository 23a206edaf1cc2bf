/*
 * Tutorial hint events for race actions, where the abstract base holds a HintType and the Entry
 * and Exit subclasses let receivers tell the two kinds apart by class.
 */
package ata.stingray.core.events.client;

public abstract class RaceActionTutorialHint {
    public HintType type;

    protected RaceActionTutorialHint(HintType type) {
        this.type = type;
    }

    public enum HintType {
        ZONE_START,
        PERFECT
    }

    public static class Entry extends RaceActionTutorialHint {
        public Entry(RaceActionTutorialHint.HintType type) {
            super(type);
        }
    }

    public static class Exit extends RaceActionTutorialHint {
        public Exit(RaceActionTutorialHint.HintType type) {
            super(type);
        }
    }
}
