/*
 * Navigation event that toggles a solid loading display through an int flag, meant to be SHOW (0)
 * or HIDE (1). The flag is parcelled as one int after NavigationEvent's data and restored in that
 * same order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplaySolidLoadingEvent extends NavigationEvent {

  /**
   * The two constants are the values that display is compared against; nothing restricts display
   * to them.
   */
  public static final int SHOW = 0;
  public static final int HIDE = 1;

  public int display;

  /**
   * The constructor does no range check, so any int, such as 2, is stored and parcelled unchanged.
   */
  public DisplaySolidLoadingEvent(int display) {
    this.display = display;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplaySolidLoadingEvent> CREATOR = new Parcelable.Creator<DisplaySolidLoadingEvent>() {
    public DisplaySolidLoadingEvent createFromParcel(Parcel in) {
      return new DisplaySolidLoadingEvent(in);
    }

    public DisplaySolidLoadingEvent[] newArray(int size) {
      return new DisplaySolidLoadingEvent[size];
    }
  };

  /**
   * The base class writes first so super(in) consumes its data before display is read.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(display);
  }

  /**
   * Used by CREATOR; restores the base data, then display exactly as written.
   */
  protected DisplaySolidLoadingEvent(Parcel in) {
    super(in);
    display = in.readInt();
  }
}
