/*
 * Navigation event with no fields of its own that requests the settings screen. It is Parcelable
 * through NavigationEvent, and its CREATOR rebuilds instances from only the base class's data.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplaySettingsEvent extends NavigationEvent {

  public DisplaySettingsEvent() {
    super();
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplaySettingsEvent> CREATOR = new Parcelable.Creator<DisplaySettingsEvent>() {
    public DisplaySettingsEvent createFromParcel(Parcel in) {
      return new DisplaySettingsEvent(in);
    }

    public DisplaySettingsEvent[] newArray(int size) {
      return new DisplaySettingsEvent[size];
    }
  };

  /**
   * Reads only what super(in) consumes, matching the inherited writeToParcel that this class does
   * not override.
   */
  protected DisplaySettingsEvent(Parcel in) {
    super(in);
  }
}
