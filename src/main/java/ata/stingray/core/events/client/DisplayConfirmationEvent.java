package ata.stingray.core.events.client;

/**
 * Triggered when we want to ask for confirmation by the user in the form of a
 * yes or no box
 */
public class DisplayConfirmationEvent {
    public String title;
    public Runnable action;

    /**
     * Creates a new {@see DisplayConfirmationEvent} with the given title and
     * code to run if the user confirms
     */
    public DisplayConfirmationEvent(String title, Runnable action) {
        // Stores title and action as given; action may be null and is not checked.
        this.title = title;
        this.action = action;
    }
}
