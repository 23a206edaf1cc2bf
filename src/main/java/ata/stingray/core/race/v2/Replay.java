/*
 * Bundles a race's car stats, driver stats, required stats and the player's action history. It can
 * be stored as JSON under the Gson field names and passed between Android components as a
 * Parcelable. The parcel constructor reads fields in the same order that writeToParcel writes
 * them, so changing one order without the other would misread every field after the change.
 */
package ata.stingray.core.race.v2;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.resources.CarRequiredStats;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.PartStats;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a replay.
 *
 * A replay consists of the race configuration (car and driver stats) and record of all the
 * actions performed by the player during the race.
 *
 */
public class Replay implements Parcelable{
    @SerializedName("car_stats")
    public CarStats carStats;

    @SerializedName("driver_stats")
    public Driver.Stats driverStats;

    @SerializedName("car_required_stats")
    public CarRequiredStats carRequiredStats;

    @SerializedName("action_history")
    public LinkedList<ActionRecord> actionHistory;

    public Replay() {}

    public Replay(Parcel source) {
        // The car stats are read with the class loader of PartStats.
        carStats = source.readParcelable(PartStats.class.getClassLoader());
        driverStats = source.readParcelable(Driver.Stats.class.getClassLoader());
        carRequiredStats = source.readParcelable(CarRequiredStats.class.getClassLoader());

        // readTypedList fills an existing list, so the list has to be created before reading.
        if(actionHistory == null) {
            actionHistory = new LinkedList<>();
        }
        source.readTypedList(actionHistory, ActionRecord.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(carStats, flags);
        dest.writeParcelable(driverStats, flags);
        dest.writeParcelable(carRequiredStats, flags);
        dest.writeTypedList(actionHistory);
    }

    /**
     * Creator that Android uses to rebuild a Replay, or an array of them, from a parcel.
     */
    public static final Parcelable.Creator<Replay> CREATOR = new Parcelable.Creator<Replay>()
    {
        @Override
        @Nullable
        public Replay createFromParcel(Parcel source) {
            return new Replay(source);
        }

        @Override
        public Replay[] newArray(int size) {
            return new Replay[size];
        }
    };
}
