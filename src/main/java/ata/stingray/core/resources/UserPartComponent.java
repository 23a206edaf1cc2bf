package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.resources.techtree.PartComponent;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * The user component representation
 */
public class UserPartComponent implements Parcelable {
    /**
     * The component count
     */
    public int count;

    /**
     * The component identifier
     */
    public int id;

    /**
     * The timestamp of the last modification of this component
     */
    public long lastModified;

    /**
     * The representation of the component regarding the game mechanics
     */
    public PartComponent component;

    public UserPartComponent(){}

    /**
     * Reads id before count, which is not declaration order. writeToParcel must keep this same
     * order.
     */
    public UserPartComponent(Parcel parcel){
        id = parcel.readInt();
        count = parcel.readInt();
        lastModified = parcel.readLong();
        // The component's own class loader is used so the app class can be found.
        component = parcel.readParcelable(PartComponent.class.getClassLoader());
    }

    public static final Parcelable.Creator<UserPartComponent> CREATOR = new Parcelable.Creator<UserPartComponent>() {
        @Nullable
        @Override
        public UserPartComponent createFromParcel(Parcel parcel) {
            return new UserPartComponent(parcel);
        }

        @Override
        public UserPartComponent[] newArray(int size) {
            return new UserPartComponent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(count);
        parcel.writeLong(lastModified);
        parcel.writeParcelable(component, 0);
    }

    public Date getLastModifiedDate() {
        // lastModified is in seconds and is multiplied as a long. Zero or below gives null.
        return lastModified > 0 ? new Date(lastModified * 1000l) : null;
    }
}
