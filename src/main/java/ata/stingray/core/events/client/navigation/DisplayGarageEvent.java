/*
 * Navigation event that opens the garage for a car id. The id is parcelled as one int after
 * NavigationEvent's data and read back in the same order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayGarageEvent extends NavigationEvent {
  public int carId;

  /**
   * Leaves carId at Java's default of 0.
   */
  public DisplayGarageEvent() {
    super();
  }

  public DisplayGarageEvent(int carId) {
    this.carId = carId;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayGarageEvent> CREATOR = new Parcelable.Creator<DisplayGarageEvent>() {
    public DisplayGarageEvent createFromParcel(Parcel in) {
      return new DisplayGarageEvent(in);
    }

    public DisplayGarageEvent[] newArray(int size) {
      return new DisplayGarageEvent[size];
    }
  };

  /**
   * The base class writes first so that super(in) in the Parcel constructor consumes its data
   * before carId is read.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(carId);
  }

  /**
   * Used by CREATOR; restores the base data and then the single int written above.
   */
  protected DisplayGarageEvent(Parcel in) {
    super(in);
    carId = in.readInt();
  }
}
