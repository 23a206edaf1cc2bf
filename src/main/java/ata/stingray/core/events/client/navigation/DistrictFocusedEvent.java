/*
 * Navigation event carrying a district id through Android parcelling. writeToParcel writes the
 * base chain data first and then the id. The Parcel constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DistrictFocusedEvent extends NavigationEvent {

    public static final Parcelable.Creator<DistrictFocusedEvent> CREATOR = new Parcelable.Creator<DistrictFocusedEvent>() {
        @Override
        public DistrictFocusedEvent createFromParcel(Parcel in) {
            return new DistrictFocusedEvent(in);
        }

        @Override
        public DistrictFocusedEvent[] newArray(int size) {
            return new DistrictFocusedEvent[size];
        }
    };

    public int districtId;

    public DistrictFocusedEvent(int districtId) {
        super();

        this.districtId = districtId;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(districtId);
    }

    /**
     * super(in) must run first so the chained event is read before the int, in the order
     * writeToParcel wrote them. Reading the int first would misread both values.
     */
    protected DistrictFocusedEvent(Parcel in) {
        super(in);

        this.districtId = in.readInt();
    }
}
