/*
 * Asks to show or hide a loading indicator. display takes SHOW (0) or HIDE (1), and tag names the
 * indicator, defaulting to generic_loading.
 */
package ata.apekit.events;

public class DisplayLoadingEvent {
    public static final int SHOW = 0;
    public static final int HIDE = 1;

    public DisplayLoadingEvent(int display) {
        this.display = display;
        this.tag = "generic_loading";
    }

    public DisplayLoadingEvent(int display, String tag) {
        this.display = display;
        this.tag = tag;
    }

    public int display;
    public String tag;
}
