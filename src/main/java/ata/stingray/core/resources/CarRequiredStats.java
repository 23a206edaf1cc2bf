/*
 * Parcelable holder of four float requirements. The Parcel constructor reads them in the same
 * order writeToParcel writes them, and the CREATOR relies on that to rebuild an instance.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.Nullable;

public class CarRequiredStats implements Parcelable {
	public float steering;
	public float throttle;
	public float brakeControl;
	public float focus;

	public CarRequiredStats(Parcel in) {
		steering = in.readFloat();
		throttle = in.readFloat();
		brakeControl = in.readFloat();
		focus = in.readFloat();
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeFloat(steering);
		parcel.writeFloat(throttle);
		parcel.writeFloat(brakeControl);
		parcel.writeFloat(focus);
	}

	public static final Parcelable.Creator<CarRequiredStats> CREATOR = new Parcelable.Creator<CarRequiredStats>() {

		@Nullable
        public CarRequiredStats createFromParcel(Parcel source) {
			return new CarRequiredStats(source);
		}

		public CarRequiredStats[] newArray(int size) {
			return new CarRequiredStats[size];
		}
	};

	@Override
	public String toString(){
		// super.toString() is Object's, so the text starts with the class name and hash code.
		String stats = super.toString() + " steering: " + steering + " throttle: " + throttle + " brake control: " + brakeControl + " focus: " + focus;
		return stats;
	}
}
