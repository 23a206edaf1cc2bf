/*
 * Navigation event that opens the upgrade parts screen for a car, a category string and a starting
 * GarageUpgradePartsFragment.Screen. After NavigationEvent's data it writes an int, a string and
 * the screen's enum name, and the Parcel constructor reads the three back in that order. Because
 * the screen is stored by name, reordering the enum does not change decoding, but renaming a
 * constant does.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.app.fragments.garage.GarageUpgradePartsFragment;

public class DisplayGarageUpgradePartsEvent extends NavigationEvent {
  public int carId;
  public String category;
  public GarageUpgradePartsFragment.Screen defaultScreen;

  public DisplayGarageUpgradePartsEvent(int carId, String category,
      GarageUpgradePartsFragment.Screen defaultScreen) {
    this.carId = carId;
    this.category = category;
    this.defaultScreen = defaultScreen;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayGarageUpgradePartsEvent> CREATOR =
      new Parcelable.Creator<DisplayGarageUpgradePartsEvent>() {
        public DisplayGarageUpgradePartsEvent createFromParcel(Parcel in) {
          return new DisplayGarageUpgradePartsEvent(in);
        }

        public DisplayGarageUpgradePartsEvent[] newArray(int size) {
          return new DisplayGarageUpgradePartsEvent[size];
        }
      };

  /**
   * The order of carId, category and then defaultScreen's name must match the reads in the Parcel
   * constructor.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(carId);
    // writeString accepts null, so a null category round-trips as null.
    dest.writeString(category);
    // defaultScreen must be non-null here, because name() is called on it.
    dest.writeString(defaultScreen.name());
  }

  protected DisplayGarageUpgradePartsEvent(Parcel in) {
    super(in);
    carId = in.readInt();
    category = in.readString();
    // valueOf throws IllegalArgumentException if the stored name no longer matches a Screen
    // constant.
    defaultScreen = GarageUpgradePartsFragment.Screen.valueOf(in.readString());
  }
}
