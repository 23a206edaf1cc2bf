/*
 * Navigation event with no fields of its own that requests the app rater dialog. It is Parcelable
 * through NavigationEvent; its CREATOR and Parcel constructor restore only the base class's data.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayAppRaterDialog extends NavigationEvent{

  public DisplayAppRaterDialog() {
    super();
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayAppRaterDialog> CREATOR = new Parcelable.Creator<DisplayAppRaterDialog>() {
    public DisplayAppRaterDialog createFromParcel(Parcel in) {
      return new DisplayAppRaterDialog(in);
    }

    public DisplayAppRaterDialog[] newArray(int size) {
      return new DisplayAppRaterDialog[size];
    }
  };

  /**
   * Reads nothing beyond what super(in) consumes, which matches the inherited writeToParcel that
   * this class does not override.
   */
  protected DisplayAppRaterDialog(Parcel in) {
    super(in);
  }
}
