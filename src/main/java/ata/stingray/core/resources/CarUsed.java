/*
 * Parcelable carrier of a car's id, performance rating and appearance choices: two colours, a
 * pearlescent flag, three decals and a rim. writeToParcel and the CREATOR handle nine ints in one
 * fixed order, with the boolean sent as 1 or 0.
 */
package ata.stingray.core.resources;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.Nullable;

/**
 * Used to transfer several car customization factors
 */
public class CarUsed implements Parcelable {

	public int id;
	public int performanceRating;
	public int color;
	public int secondColor;
	public boolean pearlescent;
	public int decalLeft;
	public int decalRight;
	public int decalTop;
	public int rim;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.performanceRating);
		dest.writeInt(this.color);
		dest.writeInt(this.secondColor);
		// The flag is encoded as an int; the reader treats only 1 as true, so any other value
		// reads back as false.
		dest.writeInt(this.pearlescent ? 1 : 0);
		dest.writeInt(this.decalLeft);
		dest.writeInt(this.decalRight);
		dest.writeInt(this.decalTop);
		dest.writeInt(this.rim);
	}

	public static final Parcelable.Creator<CarUsed> CREATOR = new Parcelable.Creator<CarUsed>() {

		@Nullable
        public CarUsed createFromParcel(Parcel source) {
			// Built with the implicit no-argument constructor. Each field is then read in exactly
			// the order writeToParcel wrote it, and any mismatch shifts every later value.
			CarUsed carUsed = new CarUsed();
			carUsed.id = source.readInt();
			carUsed.performanceRating = source.readInt();
			carUsed.color = source.readInt();
			carUsed.secondColor = source.readInt();
			carUsed.pearlescent = source.readInt() == 1;
			carUsed.decalLeft = source.readInt();
			carUsed.decalRight = source.readInt();
			carUsed.decalTop = source.readInt();
			carUsed.rim = source.readInt();
			return carUsed;
		}

		public CarUsed[] newArray(int size) {
			return new CarUsed[size];
		}
	};
}
