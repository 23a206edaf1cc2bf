/*
 * Pairs a tutorial task name with a boolean isSilent flag, filled in by one of two constructors.
 */
package ata.stingray.core.events.client;

public class CompleteTutorialTaskEvent {

    public String tutorialTaskName;
    public boolean isSilent;

    /**
     * Creates a new CompleteTutorialTaskEvent with the given task name
     */
    public CompleteTutorialTaskEvent(String tutorialTaskName) {
        // Delegates to the two-argument constructor, so isSilent defaults to false.
        this(tutorialTaskName, false);
    }

    public CompleteTutorialTaskEvent(String tutorialTaskName, boolean isSilent) {
        this.tutorialTaskName = tutorialTaskName;
        this.isSilent = isSilent;
    }

}
