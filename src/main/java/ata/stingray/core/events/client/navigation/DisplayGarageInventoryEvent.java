/*
 * Navigation event that opens the garage inventory for a Car object. The Car travels as a nested
 * Parcelable after NavigationEvent's data, and the Parcel constructor restores both in that order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.core.resources.Car;

public class DisplayGarageInventoryEvent extends NavigationEvent {

  public Car car;

  public DisplayGarageInventoryEvent(Car car) {
    super();
    this.car = car;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayGarageInventoryEvent> CREATOR = new Parcelable.Creator<DisplayGarageInventoryEvent>() {
    public DisplayGarageInventoryEvent createFromParcel(Parcel in) {
      return new DisplayGarageInventoryEvent(in);
    }

    public DisplayGarageInventoryEvent[] newArray(int size) {
      return new DisplayGarageInventoryEvent[size];
    }
  };

  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Writes the Car with flags 0 after the base data. A null car is written as null and reads
    // back as null.
    dest.writeParcelable(car, 0);
  }

  protected DisplayGarageInventoryEvent(Parcel in) {
    super(in);
    // Car's class loader is passed so that readParcelable can find the Car class and its CREATOR
    // when unmarshalling.
    car = in.readParcelable(Car.class.getClassLoader());
  }
}
