/*
 * Turf holds one map tile's state: ids, owner, earnings, health and grid position. It travels
 * between Android components as a Parcelable, and the CREATOR must read its fields in exactly the
 * order writeToParcel writes them. getStatus turns the raw displayType code into a Status, and
 * getTurfPosition builds a map key from cityId and the grid coordinates. The static
 * getRaceDisplayTime is a formatter for elapsed seconds that uses no turf state.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import ata.apekit.resources.User;

import org.jetbrains.annotations.Nullable;

public class Turf implements Parcelable {

    public int id;
    public int cityId;
    public int districtId;
    public int positionId;
    public int trackId;
    public String name;
    public String event;

    public int bonusType;

    public boolean underAttack;

    public DriverShallow owner;
    public CarUsed carUsed;

    public int time;

    public float earningsPerSecond;
    public float earningsCap;
    public int health;
    public int healthMax;

    public int claimedDate;
    public long lastCollectedDate;

    // Mapped to a Status by getStatus()
    public int displayType;

    public int positionX;
    public int positionY;

    /**
     * nativeInt keeps each constant's numeric code, and the codes match the displayType values
     * that getStatus handles.
     */
    public enum Status {
        OWN(1), ENEMY(2), NEUTRAL(3), BOSS(4), BOSS_OWN(5);

        final int nativeInt;

        Status(int i) {
            nativeInt = i;
        }
    }

    /**
     * Codes 1 to 5 map one-to-one, and any other displayType, such as 0 on a fresh object, falls
     * back to NEUTRAL, the same as code 3.
     */
    public Status getStatus() {
        switch (displayType) {
            case 1:
                return Status.OWN;
            case 2:
                return Status.ENEMY;
            case 3:
                return Status.NEUTRAL;
            case 4:
                return Status.BOSS;
            case 5:
                return Status.BOSS_OWN;
        }
        return Status.NEUTRAL;
    }

    public int getEarningsPerHour() {
        // The cast truncates toward zero, so 0.5 per second gives 1800 and 0.0001 per second gives
        // 0.
        return (int) (earningsPerSecond * 3600);
    }

    public TurfPosition getTurfPosition() {
        // The result compares equal to any other TurfPosition with the same city and coordinates,
        // so turfs at the same spot can be matched through it.
        return new TurfPosition(cityId, positionX, positionY);
    }

    public static final Parcelable.Creator<Turf> CREATOR = new Parcelable.Creator<Turf>() {
        @Nullable
        @Override
        public Turf createFromParcel(Parcel source) {
            // Each read below mirrors a write in writeToParcel in the same sequence, so adding or
            // reordering a field requires changing both methods together.
            Turf t = new Turf();
            t.id = source.readInt();
            t.cityId = source.readInt();
            t.districtId = source.readInt();
            t.positionId = source.readInt();
            t.trackId = source.readInt();
            t.name = source.readString();
            t.event = source.readString();
            t.owner = source.readParcelable(User.class.getClassLoader());
            t.carUsed = source.readParcelable(Car.class.getClassLoader());
            t.time = source.readInt();
            t.earningsPerSecond = source.readFloat();
            t.earningsCap = source.readFloat();
            t.health = source.readInt();
            t.healthMax = source.readInt();
            t.claimedDate = source.readInt();
            t.lastCollectedDate = source.readLong();
            t.displayType = source.readInt();
            t.positionX = source.readInt();
            t.positionY = source.readInt();
            return t;
        }

        @Override
        public Turf[] newArray(int size) {
            return new Turf[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(cityId);
        dest.writeInt(districtId);
        dest.writeInt(positionId);
        dest.writeInt(trackId);
        dest.writeString(name);
        dest.writeString(event);
        dest.writeParcelable(owner,0);
        dest.writeParcelable(carUsed,0);
        dest.writeInt(time);
        dest.writeFloat(earningsPerSecond);
        dest.writeFloat(earningsCap);
        dest.writeInt(health);
        dest.writeInt(healthMax);
        dest.writeInt(claimedDate);
        dest.writeLong(lastCollectedDate);
        dest.writeInt(displayType);
        dest.writeInt(positionX);
        dest.writeInt(positionY);
    }

    @Override
    public String toString() {
        return name;
    }

    public static String getRaceDisplayTime(float elapsedTime) {
        // The cast binds before the division, so whole seconds are divided as integers and the
        // fraction stays in elapsedTime for the later steps.
        int hours = (int) elapsedTime / 3600;
        elapsedTime %= 3600;

        int minutes = (int) elapsedTime / 60;
        elapsedTime %= 60;

        int seconds = (int) elapsedTime;
        // Subtracting the whole part leaves only the fraction, which is then truncated to
        // centiseconds rather than rounded.
        elapsedTime -= (int) elapsedTime;

        int centiseconds = (int) (elapsedTime * 100);

        String timeFormat = "";
        // Hours appear only when nonzero and are not padded, while minutes, seconds and
        // centiseconds always take two digits: 3725.5 gives 1:02:05.50, and 65.25 gives 01:05.25.
        if (hours > 0) {
            timeFormat += hours + ":";
        }

        if (minutes < 10)
            timeFormat += "0" + minutes + ":";
        else
            timeFormat += minutes + ":";

        if (seconds < 10)
            timeFormat += "0" + seconds + ".";
        else
            timeFormat += seconds + ".";

        if (centiseconds < 10)
            timeFormat += "0" + centiseconds;
        else
            timeFormat += centiseconds;

        return timeFormat;
    }
}
