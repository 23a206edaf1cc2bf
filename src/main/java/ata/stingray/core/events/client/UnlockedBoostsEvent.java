/*
 * Event carrying a list of unlocked boost ids as integers.
 */
package ata.stingray.core.events.client;

import java.util.List;

public class UnlockedBoostsEvent {
    public List<Integer> unlockedBoosts;

    public UnlockedBoostsEvent(List<Integer> unlockedBoosts) {
        this.unlockedBoosts = unlockedBoosts;
    }
}
