/*
 * Extends NavigationEvent without fields of its own; CREATOR rebuilds it through the protected
 * Parcel constructor, which hands all reading to the superclass.
 */
package ata.stingray.core.events.client;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.events.client.navigation.NavigationEvent;

public class DisplayProfileStatsTrainingEvent extends NavigationEvent {

    /**
     * newArray lets code that works with Parcels allocate typed arrays of this event.
     */
    public static final Parcelable.Creator<DisplayProfileStatsTrainingEvent> CREATOR
            = new Parcelable.Creator<DisplayProfileStatsTrainingEvent>() {
        @Override
        public DisplayProfileStatsTrainingEvent createFromParcel(Parcel in) {
            return new DisplayProfileStatsTrainingEvent(in);
        }

        @Override
        public DisplayProfileStatsTrainingEvent[] newArray(int size) {
            return new DisplayProfileStatsTrainingEvent[size];
        }
    };

    /**
     * Used for direct creation; the protected Parcel constructor is reached only through CREATOR.
     */
    public DisplayProfileStatsTrainingEvent() {}

    protected DisplayProfileStatsTrainingEvent(Parcel in) {
        super(in);
    }
}
