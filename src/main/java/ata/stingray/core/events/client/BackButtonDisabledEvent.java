package ata.stingray.core.events.client;

/**
 * Informs listeners that the back button should be enabled or disabled
 */
public class BackButtonDisabledEvent {
    /**
     * True means disabled; false tells listeners to enable the button again.
     */
    public boolean disabled;

    public BackButtonDisabledEvent(boolean disabled) {
        this.disabled = disabled;
    }
}
