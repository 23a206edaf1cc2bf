/*
 * Holds the currency amounts from a race and a list of crate items, parceling four ints followed
 * by the typed item list.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RaceReward implements Parcelable {
    
    public int cash;
    public int exp;
    public int respect;
    public int premium;
    public List<RaceRewardItem> crates;

    public RaceReward(Parcel in) {
        cash = in.readInt();
        exp = in.readInt();
        respect = in.readInt();
        premium = in.readInt();
        // A fresh list is needed because readTypedList fills the list it is given; items are
        // rebuilt through RaceRewardItem.CREATOR, matching writeTypedList on the write side.
        crates = new ArrayList<>();
        in.readTypedList(crates, RaceRewardItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cash);
        dest.writeInt(exp);
        dest.writeInt(respect);
        dest.writeInt(premium);
        dest.writeTypedList(crates);
    }
    
    public static final Parcelable.Creator<RaceReward> CREATOR = new Creator<RaceReward>() {
        @Override
        public RaceReward[] newArray(int size) {
            return new RaceReward[size];
        }

        @Override
        @Nullable
        public RaceReward createFromParcel(Parcel source) {
            return new RaceReward(source);
        }
    };
}
