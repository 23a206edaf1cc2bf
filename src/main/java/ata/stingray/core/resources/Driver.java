/*
 * Full driver record extending DriverShallow with ownership, energy, experience and two sets of
 * stat values. Parcel support runs DriverShallow's part first, then reads or writes this class's
 * fields in one matching order, nesting Stats objects as Parcelables. Stats holds four int ratings
 * that can be copied, summed and increased by another Stats through applyStatChange.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.Nullable;

/**
 * A full driver descriptor
 */
public class Driver extends DriverShallow {
    public int creatorId;
    public int ownerId;
    public int energy;
    public long energyLastUpdatedDate;
    public int exp;
    public int expRequired;

    public Driver.Stats pendingStats;
    public int unusedStats;

    public Driver.Stats stats;
    public long statsCompletionTime;

    public Driver() {}

	/**
	 * Must read exactly what writeToParcel writes after the super fields; reading in a different
	 * order shifts every later value.
	 */
	public Driver(Parcel in) {
		super(in);
		this.creatorId = in.readInt();
		this.ownerId = in.readInt();
		this.energy = in.readInt();
		this.energyLastUpdatedDate = in.readLong();
		this.exp = in.readInt();
		this.expRequired = in.readInt();
        // readParcelable returns null when null was written, so pendingStats and stats may be null
        // after unparceling.
        this.pendingStats = in.readParcelable(Driver.Stats.class.getClassLoader());
        this.unusedStats = in.readInt();
        this.stats = in.readParcelable(Driver.Stats.class.getClassLoader());
        this.statsCompletionTime = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeInt(this.creatorId);
		dest.writeInt(this.ownerId);
		dest.writeInt(this.energy);
		dest.writeLong(this.energyLastUpdatedDate);
		dest.writeInt(this.exp);
		dest.writeInt(this.expRequired);
        dest.writeParcelable(this.pendingStats, 0);
        dest.writeInt(this.unusedStats);
        dest.writeParcelable(this.stats, 0);
        dest.writeLong(this.statsCompletionTime);
	}

    public static class Stats implements Parcelable {
        public int steering;
        public int throttle;
        public int brakeControl;
        public int focus;

        public Stats() {}
        /**
         * Copy constructor: copies the four ints, so a later applyStatChange on the copy leaves
         * the source unchanged.
         */
        public Stats(Driver.Stats stats) {
            this.steering = stats.steering;
            this.throttle = stats.throttle;
            this.brakeControl = stats.brakeControl;
            this.focus = stats.focus;
        }

        /**
         * Sum of the four ratings, e.g. 3+2+4+1 gives 10; the int sum can overflow for very large
         * values.
         */
        public int getTotalStats() {
            return steering + throttle + brakeControl + focus;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(steering);
            dest.writeInt(throttle);
            dest.writeInt(brakeControl);
            dest.writeInt(focus);
        }

        public static final Parcelable.Creator<Driver.Stats> CREATOR = new Parcelable.Creator<Driver.Stats>() {

			@Nullable
            public Driver.Stats createFromParcel(Parcel source) {
                // Stats has no Parcel constructor, so the fields are read here in writeToParcel
                // order: steering, throttle, brakeControl, focus.
                Driver.Stats stats = new Driver.Stats();
                stats.steering = source.readInt();
                stats.throttle = source.readInt();
                stats.brakeControl = source.readInt();
                stats.focus = source.readInt();
                return stats;
            }

            public Driver.Stats[] newArray(int size) {
                return new Driver.Stats[size];
            }
        };

        /**
         * Adds each field of the argument to this one in place, and negative values lower a
         * rating; e.g. steering 5 plus 2 gives 7.
         */
        public void applyStatChange(Driver.Stats stats) {
            this.steering += stats.steering;
            this.throttle += stats.throttle;
            this.brakeControl += stats.brakeControl;
            this.focus += stats.focus;
        }

        @Override public String toString() {
            // The labels differ from the field names: throttle is shown as Throttle Control and
            // focus as Concentration.
            return "Steering: " + this.steering + " Throttle Control: " + this.throttle + " Brake Control: " + this.brakeControl + " Concentration: " + this.focus;
        }

    }

    public static final Parcelable.Creator<Driver> CREATOR = new Parcelable.Creator<Driver>() {

		@Nullable
        public Driver createFromParcel(Parcel source) {
			return new Driver(source);
		}

		public Driver[] newArray(int size) {
			return new Driver[size];
		}
	};
}
