/*
 * Data for one transient notification: an icon resource id, a message, optional emphasized text
 * and an optional action. The shorter constructors pass null for any fields they omit.
 */
package ata.stingray.core.events.client.transients;

public class DisplayTransientNotification {

    public String message;
    public String emphasize;
    public int drawableId;
    public Runnable action;

    public DisplayTransientNotification(int drawableId, String message) {
        this(drawableId, message, null);
    }

    public DisplayTransientNotification(int drawableId, String message, String emphasize) {
        this(drawableId, message, emphasize, null);
    }

    public DisplayTransientNotification(int drawableId, String message, String emphasize, Runnable action) {
        this.drawableId = drawableId;
        this.message = message;
        this.emphasize = emphasize;
        this.action = action;
    }
}
