package ata.stingray.core.events.client;

/**
 * Triggered when we want to show a little alert to the player
 */
public class DisplayAlertEvent {

    /**
     * Pass NO_ICON to request no icon; any other value is stored unchecked.
     */
    public static final int NO_ICON = -1;

    public String title;
    public int iconResourceId;

    /**
     * Creates a new {@see DisplayAlertEvent} with the given title and icon
     * resource, or {@link #NO_ICON} for none
     */
    public DisplayAlertEvent(String title, int iconResourceId) {
        this.title = title;
        this.iconResourceId = iconResourceId;
    }
}
