/*
 * Extends NavigationEvent with a target View, a stat name and an int color, all assigned once by
 * the constructor.
 */
package ata.stingray.core.events.client;

import android.view.View;

import ata.stingray.core.events.client.navigation.NavigationEvent;

public class DisplayProfileStatsInfoPopupEvent extends NavigationEvent {

    public int color;
    public String statName;
    public View target;

    public DisplayProfileStatsInfoPopupEvent(View target, String statName, int color) {
        this.target = target;
        this.statName = statName;
        this.color = color;
    }
}
