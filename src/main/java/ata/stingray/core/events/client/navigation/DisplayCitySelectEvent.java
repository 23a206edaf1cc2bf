/*
 * Navigation event with no fields of its own that requests the city selection screen. It is
 * Parcelable through NavigationEvent, and its CREATOR rebuilds instances from only the data the
 * base class writes.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayCitySelectEvent extends NavigationEvent {

  public DisplayCitySelectEvent() {
    super();
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayCitySelectEvent> CREATOR = new Parcelable.Creator<DisplayCitySelectEvent>() {
    public DisplayCitySelectEvent createFromParcel(Parcel in) {
      return new DisplayCitySelectEvent(in);
    }

    public DisplayCitySelectEvent[] newArray(int size) {
      return new DisplayCitySelectEvent[size];
    }
  };

  /**
   * Reads only what super(in) consumes, in step with the inherited writeToParcel that this class
   * does not override.
   */
  protected DisplayCitySelectEvent(Parcel in) {
    super(in);
  }
}
