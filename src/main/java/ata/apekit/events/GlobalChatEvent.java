/*
 * Carries a list of global chat messages, stored as the given reference.
 */
package ata.apekit.events;

import ata.apekit.resources.GlobalMessage;

import java.util.List;

public class GlobalChatEvent {
	public final List<GlobalMessage> globalMessages;

	public GlobalChatEvent(List<GlobalMessage> globalMessages) {
		this.globalMessages = globalMessages;
	}
}
