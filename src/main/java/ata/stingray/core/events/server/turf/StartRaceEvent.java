/*
 * Game-state event carrying a race Replay and a list of integer boosts, both public fields that
 * the constructor leaves null.
 */
package ata.stingray.core.events.server.turf;

import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.race.v2.Replay;

import java.util.ArrayList;

public class StartRaceEvent extends GameStateEvent {

    public Replay replay;
    public ArrayList<Integer> boosts;

    public StartRaceEvent() {
        super();
    }
}
