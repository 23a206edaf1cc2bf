/*
 * Describes one car type: identity, class and rating, base, required and minimum stats, prices,
 * the unlock city, asset names and part lists. It implements Android's Parcelable, so an instance
 * can be flattened into a Parcel by writeToParcel and rebuilt through CREATOR, which calls the
 * Parcel constructor. The two methods must stay in step, because a Parcel has no field names and
 * values are read back purely by position.
 */
package ata.stingray.core.resources.techtree;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.resources.CarRequiredStats;
import ata.stingray.core.resources.CarStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class CarType implements Parcelable {
    public int id;
    public String make;
    public String model;
    public int carClass;
    public int performanceRating;
    public String description;
    public int durability;
    public int drivetrainType;
    public int color;

    public CarStats baseStats;
    public CarRequiredStats requiredStats;
    public CarRequiredStats minimumStats;

    public int cost;
    public int premiumCost;

    public int unlockCity;
    /* path to actor file */
    public String actorFile;

    public String engineEvent;

    public ArrayList<Integer> nonStandardParts;
    public ArrayList<Integer> unusedCategories;

    public int cameraDistance;

    /** Relative sort rank for display */
    public int sortRank;

    public int version;

    public Map<String, List<Integer>> parts;

    public int rpmRedline;

    /**
     * Leaves every field at its Java default (0, false or null) for callers that set the public
     * fields directly.
     */
    public CarType() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later value.
     */
    public CarType(Parcel source) {
        id = source.readInt();
        make = source.readString();
        model = source.readString();
        carClass = source.readInt();
        performanceRating = source.readInt();
        description = source.readString();
        durability = source.readInt();
        color = source.readInt();
        // Nested stats are read with their own class's loader so the Parcel can locate their
        // CREATOR; a null written by writeParcelable comes back as null.
        baseStats = source.readParcelable(CarStats.class.getClassLoader());
        requiredStats = source.readParcelable(CarRequiredStats.class.getClassLoader());
        minimumStats = source.readParcelable(CarRequiredStats.class.getClassLoader());
        cost = source.readInt();
        premiumCost = source.readInt();
        unlockCity = source.readInt();
        actorFile = source.readString();
        engineEvent = source.readString();
        // The list is created first because readList appends into an existing list rather than
        // returning a new one, so both lists are empty, never null, after unparcelling.
        nonStandardParts = new ArrayList<Integer>();
        source.readList(nonStandardParts, Integer.class.getClassLoader());
        unusedCategories = new ArrayList<Integer>();
        source.readList(unusedCategories, Integer.class.getClassLoader());
        cameraDistance = source.readInt();
        sortRank = source.readInt();
        version = source.readInt();
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeInt(carClass);
        dest.writeInt(performanceRating);
        dest.writeString(description);
        dest.writeInt(durability);
        dest.writeInt(color);
        // Flag 0 writes the nested stats as a normal value, not as a method return value.
        dest.writeParcelable(baseStats, 0);
        dest.writeParcelable(requiredStats, 0);
        dest.writeParcelable(minimumStats, 0);
        dest.writeInt(cost);
        dest.writeInt(premiumCost);
        dest.writeInt(unlockCity);
        dest.writeString(actorFile);
        dest.writeString(engineEvent);
        dest.writeList(nonStandardParts);
        dest.writeList(unusedCategories);
        dest.writeInt(cameraDistance);
        dest.writeInt(sortRank);
        dest.writeInt(version);
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel CarType; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<CarType> CREATOR = new Creator<CarType>() {
        @Nullable
        @Override
        public CarType createFromParcel(Parcel source) {
            return new CarType(source);
        }

        @Override
        public CarType[] newArray(int size) {
            return new CarType[size];
        }
    };
}
