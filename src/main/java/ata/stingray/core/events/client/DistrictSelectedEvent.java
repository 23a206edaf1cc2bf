/*
 * Navigation event carrying a chosen district id and a pair of float coordinates, made Parcelable
 * so it can be written to and rebuilt from an Android Parcel.
 */
package ata.stingray.core.events.client;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.events.client.navigation.NavigationEvent;

public class DistrictSelectedEvent extends NavigationEvent {
    public int district;
    public float x;
    public float y;

    public DistrictSelectedEvent(int district, float x, float y) {
        super();
        this.district = district;
        this.x = x;
        this.y = y;
    }

    protected DistrictSelectedEvent(Parcel in) {
        super(in);
        district = in.readInt();
        x = in.readFloat();
        y = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Superclass state is written first and the three fields follow in the exact order the
        // Parcel constructor reads them, so changing one order without the other scrambles the
        // values.
        super.writeToParcel(parcel, flags);
        parcel.writeInt(district);
        parcel.writeFloat(x);
        parcel.writeFloat(y);
    }

    public static final Parcelable.Creator<DistrictSelectedEvent> CREATOR
            = new Parcelable.Creator<DistrictSelectedEvent>() {
        @Override
        public DistrictSelectedEvent createFromParcel(Parcel in) {
            return new DistrictSelectedEvent(in);
        }

        @Override
        public DistrictSelectedEvent[] newArray(int size) {
            return new DistrictSelectedEvent[size];
        }
    };
}
