/*
 * Navigation event that opens inventory selection for a car id and a category id. Both ints follow
 * NavigationEvent's data in the parcel and are read back in that same order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayGarageInventorySelectEvent extends NavigationEvent {
  /**
   * Holds an int identifier, not a Car object, even though it is named car.
   */
  public int car;
  public int categoryId;

  public DisplayGarageInventorySelectEvent(int car, int categoryId) {
    this.car = car;
    this.categoryId = categoryId;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayGarageInventorySelectEvent> CREATOR = new Parcelable.Creator<DisplayGarageInventorySelectEvent>() {
    public DisplayGarageInventorySelectEvent createFromParcel(Parcel in) {
      return new DisplayGarageInventorySelectEvent(in);
    }

    public DisplayGarageInventorySelectEvent[] newArray(int size) {
      return new DisplayGarageInventorySelectEvent[size];
    }
  };

  /**
   * Order is car then categoryId; the Parcel constructor reads them in the same sequence, so
   * swapping either side would exchange the two values.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(car);
    dest.writeInt(categoryId);
  }

  /**
   * CREATOR calls this after its own base call; it consumes the base data, then car, then
   * categoryId.
   */
  public DisplayGarageInventorySelectEvent(Parcel in) {
    super(in);
    car = in.readInt();
    categoryId = in.readInt();
  }
}
