/*
 * Event carrying a count of unread notices.
 */
package ata.stingray.core.events.client;

public class NoticesUnreadCountEvent {
    public int unreadCount;

    public NoticesUnreadCountEvent(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
