/*
 * Navigation event with no fields of its own that requests the rate dialog. It is Parcelable
 * through NavigationEvent, and its CREATOR restores only the base class's data.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayRateDialog extends NavigationEvent {

  public DisplayRateDialog() {
    super();
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayRateDialog> CREATOR = new Parcelable.Creator<DisplayRateDialog>() {
    public DisplayRateDialog createFromParcel(Parcel in) {
      return new DisplayRateDialog(in);
    }

    public DisplayRateDialog[] newArray(int size) {
      return new DisplayRateDialog[size];
    }
  };

  /**
   * Reads only what super(in) consumes, since this class does not override writeToParcel.
   */
  protected DisplayRateDialog(Parcel in) {
    super(in);
  }
}
