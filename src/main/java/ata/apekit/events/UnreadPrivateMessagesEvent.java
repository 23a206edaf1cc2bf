/*
 * Carries the number of unread private messages as a single final int.
 */
package ata.apekit.events;

public class UnreadPrivateMessagesEvent {
	public final int unreadMessageCount;
	public UnreadPrivateMessagesEvent(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}
}
