/*
 * Server event carrying a CollectResult in its public collectResult field.
 */
package ata.stingray.core.events.server.turf;

import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.resources.CollectResult;

public class CollectTurfsEvent extends GameStateEvent {
    public CollectResult collectResult;
}
