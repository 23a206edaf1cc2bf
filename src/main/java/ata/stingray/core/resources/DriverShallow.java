/*
 * Lightweight driver summary with identity, avatar, level, respect and stat total, parcelled as
 * eight values. Driver extends it and calls its Parcel constructor and writeToParcel first, so
 * changing this order or field set changes Driver's parcel layout too.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.Nullable;

/**
 * A shallow driver descriptor
 */
public class DriverShallow implements Parcelable {
    public int id;
    public String name;
    public int avatarId;
    public int avatarType;
    public int level;
	public int respect;

    public int totalDriverStats;
    public int userId;

	public DriverShallow() {}

	/**
	 * Reads eight fields in the same order writeToParcel writes them. Subclasses read their own
	 * fields after these.
	 */
	public DriverShallow(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.avatarId = in.readInt();
		this.avatarType = in.readInt();
		this.level = in.readInt();
		this.respect = in.readInt();
		this.totalDriverStats = in.readInt();
		this.userId = in.readInt();
	}

	@Override
	public String toString() {
		// A null name is rendered by %s as "null", e.g. "null (level 3)".
		return String.format("%s (level %d)", this.name, this.level);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in step with the Parcel constructor, because Driver writes its own fields
		// directly after these eight.
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeInt(this.avatarId);
		dest.writeInt(this.avatarType);
		dest.writeInt(this.level);
		dest.writeInt(this.respect);
		dest.writeInt(this.totalDriverStats);
		dest.writeInt(this.userId);
	}

    public static final Parcelable.Creator<DriverShallow> CREATOR = new Parcelable.Creator<DriverShallow>() {

		@Nullable
        public DriverShallow createFromParcel(Parcel source) {
			return new DriverShallow(source);
		}

		public DriverShallow[] newArray(int size) {
			return new DriverShallow[size];
		}
	};
}
