/*
 * Holds a player's public profile fields and moves them between Android components as a
 * Parcelable, with the field order set by writeToParcel.
 */
package ata.apekit.resources;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {
    public int id;
    public String username;
    public int avatarId;
    public int avatarType;
    public int level;

    public User() {
    }

    /**
     * Protected so a subclass's parcel constructor can call it; the reads mirror writeToParcel one
     * for one, and moving a field on either side shifts every value read after it.
     */
    protected User(Parcel in) {
        id = in.readInt();
        username = in.readString();
        avatarId = in.readInt();
        avatarType = in.readInt();
        level = in.readInt();
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, username, avatarId, avatarType and level in this order; subclasses (Relationship) read
     * them back first and append their own fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeInt(avatarId);
        dest.writeInt(avatarType);
        dest.writeInt(level);
    }
}
