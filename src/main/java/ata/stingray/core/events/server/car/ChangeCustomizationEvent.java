/*
 * Common parent of the color, rim and combined responses; it adds nothing to game state.
 */
package ata.stingray.core.events.server.car;

import ata.stingray.core.events.server.GameStateEvent;

public class ChangeCustomizationEvent extends GameStateEvent {
}
