/*
 * Game-state event subtype that adds no fields; only its class distinguishes it.
 */
package ata.stingray.core.events.server.user;

import ata.stingray.core.events.server.GameStateEvent;

public class AvatarChangedEvent extends GameStateEvent {
}
