/*
 * Navigation event that opens the garage upgrade screen for a car id. The id is parcelled as one
 * int after NavigationEvent's data and read back in the same order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayGarageUpgradeEvent extends NavigationEvent {
  public int carId;

  public DisplayGarageUpgradeEvent(int carId) {
    this.carId = carId;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayGarageUpgradeEvent> CREATOR =
      new Parcelable.Creator<DisplayGarageUpgradeEvent>() {
        public DisplayGarageUpgradeEvent createFromParcel(Parcel in) {
          return new DisplayGarageUpgradeEvent(in);
        }

        public DisplayGarageUpgradeEvent[] newArray(int size) {
          return new DisplayGarageUpgradeEvent[size];
        }
      };

  /**
   * The base data must come first, because the Parcel constructor calls super(in) before reading
   * carId.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(carId);
  }

  /**
   * Used by CREATOR; restores the base fields and then carId.
   */
  protected DisplayGarageUpgradeEvent(Parcel in) {
    super(in);
    carId = in.readInt();
  }
}
