/*
 * Holds a title, a message and an integer yOffset.
 */
package ata.stingray.core.events.client;

public class DisplayFloatingNPCEvent {

    public String title;
    public String message;
    public int yOffset;

    public DisplayFloatingNPCEvent(String title, String message) {
        // Chains to the full constructor with yOffset set to zero.
        this(title, message, 0);
    }

    public DisplayFloatingNPCEvent(String title, String message, int yOffset) {
        this.title = title;
        this.message = message;
        this.yOffset = yOffset;
    }
}
