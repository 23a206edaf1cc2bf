/*
 * Extends NavigationEvent without adding fields, so CREATOR rebuilds an instance only from the
 * state the superclass reads, and writing relies on the inherited writeToParcel.
 */
package ata.stingray.core.events.client;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.events.client.navigation.NavigationEvent;

public class DisplayProfileStatsEvent extends NavigationEvent {

    protected DisplayProfileStatsEvent(Parcel in) {
        super(in);
    }

    /**
     * A public no-argument constructor for direct creation; CREATOR reaches the protected Parcel
     * constructor instead.
     */
    public DisplayProfileStatsEvent() {}

    public static final Parcelable.Creator<DisplayProfileStatsEvent> CREATOR
            = new Parcelable.Creator<DisplayProfileStatsEvent>() {
        public DisplayProfileStatsEvent createFromParcel(Parcel in) {
            return new DisplayProfileStatsEvent(in);
        }

        public DisplayProfileStatsEvent[] newArray(int size) {
            return new DisplayProfileStatsEvent[size];
        }
    };

}
