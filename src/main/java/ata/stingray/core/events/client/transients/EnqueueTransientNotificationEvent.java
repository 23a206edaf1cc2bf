/*
 * Event that wraps one DisplayTransientNotification so it can be posted for queuing.
 */
package ata.stingray.core.events.client.transients;

public class EnqueueTransientNotificationEvent {

    public DisplayTransientNotification transientEvent;

    public EnqueueTransientNotificationEvent(DisplayTransientNotification event) {
        this.transientEvent = event;
    }
}
