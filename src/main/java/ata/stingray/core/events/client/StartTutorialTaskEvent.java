/*
 * Event naming a tutorial task to start, with a forceReminder flag that the one-argument
 * constructor sets to false.
 */
package ata.stingray.core.events.client;

public class StartTutorialTaskEvent {
    public String tutorialTaskName;
    public boolean forceReminder;

    public StartTutorialTaskEvent(String tutorialTaskName) {
        this(tutorialTaskName, false);
    }

    public StartTutorialTaskEvent(String tutorialTaskName, boolean forceReminder) {
        this.tutorialTaskName = tutorialTaskName;
        this.forceReminder = forceReminder;
    }
}
