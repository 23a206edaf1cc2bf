/*
 * Holds one achievement's progress, current out of max, and its status, one of the four constants,
 * and can travel in a Bundle as a Parcelable.
 */
package ata.stingray.app.fragments.profile;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileAchievement implements Parcelable {
    public static final int LOCKED = 0;
    public static final int UNLOCKED = 1;
    public static final int COMPLETED = 2;
    public static final int COLLECT = 3;

    public int current;
    public int max;
    public int status;

    public ProfileAchievement(int status, int current, int max) {
        this.status = status;
        this.current = current;
        this.max = max;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written in the order max, current, status. createFromParcel reads them in the same
        // order, so the two must change together.
        parcel.writeInt(this.max);
        parcel.writeInt(this.current);
        parcel.writeInt(this.status);
    }

    public static final Parcelable.Creator<ProfileAchievement> CREATOR = new Parcelable.Creator<ProfileAchievement>() {
        @Override
        public ProfileAchievement createFromParcel(Parcel parcel) {
            int max = parcel.readInt();
            int current = parcel.readInt();
            int status = parcel.readInt();
            // The constructor takes status first, so the read values are passed in the reverse of
            // their parcel order.
            return new ProfileAchievement(status, current, max);
        }

        @Override
        public ProfileAchievement[] newArray(int size) {
            return new ProfileAchievement[size];
        }
    };
}
