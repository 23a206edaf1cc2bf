/*
 * UserPart is a player-owned part that can be passed as a Parcelable and shown through
 * IDisplayableCarPart. Its stored typeId is resolved through a StingrayTechTree to get the
 * category, model name, car model and stage. Identity rests on id alone.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class UserPart implements Parcelable, IDisplayableCarPart {
    public int id;
    public int typeId;

    public int status;

    public boolean equipped;
    public PartStats stats;

    /**
     * Stores the timestamp of when the part was built.
     */
    public int builtTime;
    
    public UserPart() {}

    /**
     * The reads follow writeToParcel's order exactly: id, typeId, status, equipped as a byte,
     * stats, then builtTime.
     */
    public UserPart(Parcel parcel) {
        this.id = parcel.readInt();
        this.typeId = parcel.readInt();
        this.status = parcel.readInt();
        this.equipped = parcel.readByte() != 0;
        this.stats = parcel.readParcelable(PartStats.class.getClassLoader());
        this.builtTime = parcel.readInt();
    }

    public static final Parcelable.Creator<UserPart> CREATOR = new Parcelable.Creator<UserPart>() {
        @Nullable
        @Override
        public UserPart createFromParcel(Parcel parcel) {
            return new UserPart(parcel);
        }

        @Override
        public UserPart[] newArray(int size) {
            return new UserPart[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeInt(this.typeId);
        parcel.writeInt(this.status);
        // The boolean is stored as one byte, 1 or 0, and the constructor treats any nonzero byte
        // as true.
        parcel.writeByte((byte) (this.equipped ? 1 : 0));
        parcel.writeParcelable(this.stats, 0);
        parcel.writeInt(this.builtTime);
    }

    @Nullable
    public Date getBuiltTime() {
        // builtTime holds seconds and is widened to long before it is multiplied to milliseconds,
        // so large values do not overflow int: 1000 becomes Date(1000000). Zero or negative values
        // yield null.
        return builtTime > 0 ? new Date((long)builtTime * 1000l) : null;
    }

    @Override
    public int getId() {
        return id;
    }

    public Part getType(StingrayTechTree tree) {
        return tree.getPart(this.typeId);
    }

    @Override
    public PartCategory getPartCategory(StingrayTechTree tree) {
        Part type = getType(tree);
        return tree.getPartCategory(type.categoryId);
    }

    @Override
    public String getPartName(StingrayTechTree tree) {
        Part type = getType(tree);
        return type.model;
    }

    @Override
    public PartStats getPartStats() {
        return stats;
    }

    /**
     * Two lookups run here: the part type is found by typeId, then its carId is used to find the
     * car type whose model is returned.
     */
    public String getCarModel(StingrayTechTree tree) {
        Part type = getType(tree);
        CarType carType = tree.getCarType(type.carId);
        return carType.model;
    }

    @Override
    public int getRarity(StingrayTechTree tree) {
        Part type = getType(tree);
        // A part's rarity is its type's stage, unlike the fixed 0 in UserStockPart and the fixed
        // -1 in UserNoneStandardPart.
        return type.stage;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only id, so two copies with different stats or equipped flags count as
        // the same part, and hashCode matches that.
        return o instanceof UserPart && this.getId() == ((UserPart) o).getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }
}
