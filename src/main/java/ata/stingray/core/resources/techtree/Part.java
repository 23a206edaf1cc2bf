/*
 * Describes one car part: identity strings, category and car ids, restrictions, components, base
 * stats and a stats range, prices, a stage and a sort rank. Like the other Parcelable types here,
 * the Parcel constructor and writeToParcel must read and write in the same order. The nested
 * Restriction, a five-string record, is parcelled as a typed list through its own CREATOR.
 * shortDisplayName and getActivePartComponents are read-only helpers over the current field
 * values.
 */
package ata.stingray.core.resources.techtree;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.resources.PartStats;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class Part implements Parcelable {
    public int id;
    public String nationality;
    public String make;
    public String model;
    public String generation;
    public String releaseYear;
    public int categoryId;
    public boolean available;
    public int carId;

    public ArrayList<Restriction> restrictions;
    public List<PartComponent> partComponents;

    public PartStats baseStats;
    public PartStats statsRange;

    public int cost;
    public int sellPrice;
    public int speedUpCost;

    public int stage;

    public int sortRank;

    public Part() {
    }

    /**
     * Field order here mirrors writeToParcel one for one; a mismatch makes every later read take
     * the wrong value.
     */
    public Part(Parcel source) {
        id = source.readInt();
        nationality = source.readString();
        make = source.readString();
        model = source.readString();
        generation = source.readString();
        releaseYear = source.readString();
        // readTypedList fills an existing list, so the list is allocated first; after unparcelling
        // restrictions is never null.
        restrictions = new ArrayList<Restriction>();
        // Each entry is rebuilt with Restriction.CREATOR, matching the writeTypedList call on the
        // writing side.
        source.readTypedList(restrictions, Restriction.CREATOR);
        baseStats = source.readParcelable(PartStats.class.getClassLoader());
        statsRange = source.readParcelable(PartStats.class.getClassLoader());
        cost = source.readInt();
        sellPrice = source.readInt();
        speedUpCost = source.readInt();
        stage = source.readInt();
        sortRank = source.readInt();
    }

    public String shortDisplayName() {
        // Joins make and model with one space, for example make "Alpha" and model "GT" give "Alpha
        // GT"; String.format prints a null field as the text "null".
        return String.format("%s %s", make, model);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(nationality);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(generation);
        dest.writeString(releaseYear);
        // writeTypedList writes the element count followed by each Restriction's own writeToParcel
        // output, which is what readTypedList expects.
        dest.writeTypedList(restrictions);
        dest.writeParcelable(baseStats, 0);
        dest.writeParcelable(statsRange, 0);
        dest.writeInt(cost);
        dest.writeInt(sellPrice);
        dest.writeInt(speedUpCost);
        dest.writeInt(stage);
        dest.writeInt(sortRank);
    }

    /**
     * Android finds this static field by name when unparcelling a Part; createFromParcel simply
     * delegates to the Parcel constructor.
     */
    public static final Creator<Part> CREATOR = new Creator<Part>() {
        @Nullable
        @Override
        public Part createFromParcel(Parcel source) {
            return new Part(source);
        }

        @Override
        public Part[] newArray(int size) {
            return new Part[size];
        }
    };

    /**
     * Holds the same five identity strings that Part itself has, parcelled in the fixed order
     * nationality, make, model, generation, releaseYear.
     */
    public static class Restriction implements Parcelable {
        public String nationality;
        public String make;
        public String model;
        public String generation;
        public String releaseYear;

        public Restriction() {
        }

        /**
         * Reads the five strings in exactly the order writeToParcel writes them.
         */
        public Restriction(Parcel source) {
            nationality = source.readString();
            make = source.readString();
            model = source.readString();
            generation = source.readString();
            releaseYear = source.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(nationality);
            dest.writeString(make);
            dest.writeString(model);
            dest.writeString(generation);
            dest.writeString(releaseYear);
        }

        public static final Creator<Restriction> CREATOR = new Creator<Restriction>() {
            @Nullable
            @Override
            public Restriction createFromParcel(Parcel source) {
                return new Restriction(source);
            }

            @Override
            public Restriction[] newArray(int size) {
                return new Restriction[size];
            }
        };
    }

    /**
     * Returns a new list with only the components whose active flag is true, keeping their
     * original order; partComponents must be non-null. Example: components A(active), B(inactive),
     * C(active) give [A, C].
     */
    public List<PartComponent> getActivePartComponents() {
        ArrayList<PartComponent> activeList = new ArrayList<PartComponent>();
        for (PartComponent pc : partComponents) {
            if (pc.active) {
                activeList.add(pc);
            }
        }
        return activeList;
    }
}
