/*
 * Game state response that also returns the user part that was just created.
 */
package ata.stingray.core.events.server.car;

import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.resources.UserPart;

public class CreatePartEvent extends GameStateEvent {
    public UserPart createdPart;
}
