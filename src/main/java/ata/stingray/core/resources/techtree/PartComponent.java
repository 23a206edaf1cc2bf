/*
 * Describes one component of a part with an id, a name, the owning part id and an active flag. It
 * is Parcelable, with reading and writing kept in the same order. carId is excluded from
 * parcelling, so it comes back as 0 after a round trip.
 */
package ata.stingray.core.resources.techtree;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.Nullable;

public class PartComponent implements Parcelable {
    public int id;
    public String name;
    public int partId;
    public boolean active;
    // Not written to or read from parcels
    public int carId;

    public PartComponent() {

    }

    /**
     * The read order id, name, partId, active must match writeToParcel exactly.
     */
    public PartComponent(Parcel source) {
        id = source.readInt();
        name = source.readString();
        partId = source.readInt();
        // The flag is stored as a single byte; only the value 1 reads back as true.
        active = source.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(partId);
        // Writes true as 1 and false as 0, the encoding the constructor decodes.
        dest.writeByte((byte) (active ? 1 : 0));
    }

    /**
     * Android looks up this static field by name to unparcel the class; createFromParcel delegates
     * to the Parcel constructor.
     */
    public static final Creator<PartComponent> CREATOR = new Creator<PartComponent>() {
        @Nullable
        @Override
        public PartComponent createFromParcel(Parcel source) {
            return new PartComponent(source);
        }

        @Override
        public PartComponent[] newArray(int size) {
            return new PartComponent[size];
        }
    };
}
