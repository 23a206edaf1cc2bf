/*
 * Response event carrying a new status message string.
 */
package ata.stingray.core.events.client;

import ata.apekit.events.ResponseEvent;

public class StatusMessageChangedEvent extends ResponseEvent {
    public String status_message;

    public StatusMessageChangedEvent(String message) {
        status_message = message;
    }
}
