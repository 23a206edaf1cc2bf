/*
 * Extends NavigationEvent with a user id and makes it parcelable: the superclass state is written
 * and read first, then userId, so the writing side and the reading side follow the same order.
 */
package ata.stingray.core.events.client;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.events.client.navigation.NavigationEvent;

public class DisplayProfileEvent extends NavigationEvent {

    public int userId;

    public DisplayProfileEvent(int userId) {
        this.userId = userId;
    }

    protected DisplayProfileEvent(Parcel in) {
        // The superclass must consume its own fields before userId is read, matching the order in
        // writeToParcel.
        super(in);
        userId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(userId);
    }

    public static final Parcelable.Creator<DisplayProfileEvent> CREATOR
            = new Parcelable.Creator<DisplayProfileEvent>() {
        public DisplayProfileEvent createFromParcel(Parcel in) {
            return new DisplayProfileEvent(in);
        }

        public DisplayProfileEvent[] newArray(int size) {
            return new DisplayProfileEvent[size];
        }
    };
}
