/*
 * Navigation event with no fields of its own that requests the garage customization screen. It is
 * Parcelable through NavigationEvent, and its CREATOR rebuilds instances from only the base
 * class's data.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayGarageCustomizationEvent extends NavigationEvent {

  public DisplayGarageCustomizationEvent() {
    super();
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayGarageCustomizationEvent> CREATOR = new Parcelable.Creator<DisplayGarageCustomizationEvent>() {
    public DisplayGarageCustomizationEvent createFromParcel(Parcel in) {
      return new DisplayGarageCustomizationEvent(in);
    }

    public DisplayGarageCustomizationEvent[] newArray(int size) {
      return new DisplayGarageCustomizationEvent[size];
    }
  };

  /**
   * Reads only what super(in) consumes, since this class adds nothing to the inherited
   * writeToParcel.
   */
  protected DisplayGarageCustomizationEvent(Parcel in) {
    super(in);
  }
}
