/*
 * Carries a race outcome, made of a nested reward plus win flags, stars and a previous best time,
 * and parcels them in field order.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.Nullable;

public class RaceResult implements Parcelable {
    public RaceReward raceReward;
    public boolean winTurf;
    public boolean winRace;
    public int stars;
    public int previousBestTime;
    
    public RaceResult(Parcel in) {
        // Reads the nested reward with RaceReward's class loader so its CREATOR can be found; it
        // must come first because writeToParcel writes it first.
        raceReward = in.readParcelable(RaceReward.class.getClassLoader());
        // Booleans travel as ints: only 1 reads as true, and any other value reads as false.
        winTurf = in.readInt() == 1;
        winRace = in.readInt() == 1;
        stars = in.readInt();
        previousBestTime = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(raceReward, 0);
        parcel.writeInt(winTurf ? 1 : 0);
        parcel.writeInt(winRace ? 1 : 0);
        parcel.writeInt(stars);
        parcel.writeInt(previousBestTime);
    }
    
    public static final Parcelable.Creator<RaceResult> CREATOR = new Creator<RaceResult>() {
        @Override
        public RaceResult[] newArray(int size) {
            return new RaceResult[size];
        }

        @Override
        @Nullable
        public RaceResult createFromParcel(Parcel source) {
            return new RaceResult(source);
        }
    };
}
