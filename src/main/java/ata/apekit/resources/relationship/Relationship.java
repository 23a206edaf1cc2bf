/*
 * Extends User with three flags: whether the user is followed, is a follower and is blocked. It is
 * Parcelable, so it can be passed between Android components. Writing delegates the User fields to
 * the superclass and then appends the flags as single bytes, and CREATOR reads everything back in
 * that same order.
 */
package ata.apekit.resources.relationship;

import android.os.Parcel;
import android.os.Parcelable;

import ata.apekit.resources.User;

import org.jetbrains.annotations.Nullable;

public class Relationship extends User {
    public boolean isFollowed;
    public boolean isFollower;
    public boolean isBlocked;

    /**
     * Formats as, for example, "ape42 (followed true, follower false, blocked false)".
     */
    public String toString() {
        return String.format("%s (followed %b, follower %b, blocked %b)", username, isFollowed,
                isFollower, isBlocked);
    }

    public static final Parcelable.Creator<Relationship> CREATOR = new Parcelable.Creator<Relationship>() {
        @Nullable
        public Relationship createFromParcel(Parcel source) {
            // Reads id, username, avatarId, avatarType and level in this order, which must match
            // what User.writeToParcel writes, or every later field is misread.
            Relationship relation = new Relationship();
            relation.id = source.readInt();
            relation.username = source.readString();
            relation.avatarId = source.readInt();
            relation.avatarType = source.readInt();
            relation.level = source.readInt();
            // A flag is true only for byte 1, the value writeToParcel writes for true.
            relation.isFollowed = source.readByte() == 1;
            relation.isFollower = source.readByte() == 1;
            relation.isBlocked = source.readByte() == 1;
            return relation;
        }

        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 flags no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three flag bytes must come after the superclass fields and in the order CREATOR
        // reads them.
        super.writeToParcel(dest, flags);
        dest.writeByte((byte)(isFollowed?1:0));
        dest.writeByte((byte)(isFollower?1:0));
        dest.writeByte((byte)(isBlocked?1:0));
    }
}
