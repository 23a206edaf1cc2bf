/*
 * Tracks a car's refilling boost supply: available and cap are counts, lastUpdated is a Unix time
 * in seconds, and the getters project the count forward to a given server time, adding one unit
 * per 300-second interval up to cap. A lastUpdated of zero turns projection off, so the stored
 * count is used and both timers return -1. The class is Parcelable and writes its four ints in
 * field order.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class NosState implements Parcelable {
    public int carId;
    public int available;
    public int cap;
    public int lastUpdated;
    
    public static final transient int NOS_BOOST_ID = 4;
    public static final transient int UPDATE_INTERVAL = 5 * 60;
    public static final transient int NOS_TANK_CAP = 3;
    public static final transient int REFILL_COST = 10;
    
    public NosState() {}
    
    public static final Parcelable.Creator<NosState> CREATOR = new Creator<NosState>() {
        @Override
        public NosState[] newArray(int size) {
            return new NosState[size];
        }
        
        @Override
        @Nullable
        public NosState createFromParcel(Parcel source) {
            return new NosState(source);
        }
    };
    
    /**
     * Read order must match writeToParcel exactly: carId, available, cap, lastUpdated.
     */
    public NosState(Parcel in) {
        carId = in.readInt();
        available = in.readInt();
        cap = in.readInt();
        lastUpdated = in.readInt();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(carId);
        parcel.writeInt(available);
        parcel.writeInt(cap);
        parcel.writeInt(lastUpdated);
    }
    
    public Date getLastUpdatedDate() {
        return new Date(1000L * lastUpdated);
    }
    
    public int getAvailableNos(Date serverDate) {
        int a;

        if (lastUpdated == 0) {
            a = available;
        } else {
            long now = (serverDate.getTime() / 1000);
            // Counts whole intervals since lastUpdated; e.g. available 1, cap 3 and 700 s elapsed
            // give 2 intervals, so min(1 + 2, 3) = 3.
            long pastIntervals = (now - lastUpdated) / UPDATE_INTERVAL;
            a = (int) Math.min(available + pastIntervals, cap);
        }

        return a;
    }

    public long getMillisecondsToNextNosUpdate(Date serverDate) {
        long timeToUpdate = -1;
        
        if (lastUpdated != 0 && getAvailableNos(serverDate) != cap) {
            long now = (serverDate.getTime() / 1000);
            long elapsed = now - lastUpdated;
            // Gives the time left in the current interval: with 700 s elapsed, 700 % 300 = 100, so
            // 200 s or 200000 ms remain.
            timeToUpdate = (UPDATE_INTERVAL - (elapsed % UPDATE_INTERVAL)) * 1000;
        }

        return timeToUpdate;
    }
    
    public long getMillisecondsToFillup(Date serverDate) {
        long timeToFull = -1;

        if (lastUpdated != 0 && getAvailableNos(serverDate) != cap) {
            long now = (serverDate.getTime() / 1000);
            // Counts from lastUpdated, not from now, and uses the stored available: available 1
            // and cap 3 give 600 s, so with 400 s elapsed 200000 ms remain.
            int refillTime = (cap - available) * UPDATE_INTERVAL;
            timeToFull = ((lastUpdated + refillTime) - now) * 1000;
        }

        return timeToFull;
    }
}
