/*
 * Server event carrying a RaceResult in its public raceResult field.
 */
package ata.stingray.core.events.server.turf;

import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.resources.RaceResult;

public class RaceResultEvent extends GameStateEvent {
    public RaceResult raceResult;
}
