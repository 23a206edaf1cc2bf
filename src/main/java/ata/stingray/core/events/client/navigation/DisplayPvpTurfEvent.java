/*
 * Navigation event that opens a PvP turf by id. The final turfId is parcelled as one int after
 * NavigationEvent's data and read back in the same order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayPvpTurfEvent extends NavigationEvent {

  public final int turfId;

  public DisplayPvpTurfEvent(int turfId) {
    super();
    this.turfId = turfId;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayPvpTurfEvent> CREATOR = new Parcelable.Creator<DisplayPvpTurfEvent>() {
    public DisplayPvpTurfEvent createFromParcel(Parcel in) {
      return new DisplayPvpTurfEvent(in);
    }

    public DisplayPvpTurfEvent[] newArray(int size) {
      return new DisplayPvpTurfEvent[size];
    }
  };

  /**
   * The base class writes first so the Parcel constructor's super(in) consumes its data before
   * turfId is read.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(turfId);
  }

  /**
   * Assigning the final turfId here is allowed because this is a constructor; it runs after the
   * base fields are read.
   */
  protected DisplayPvpTurfEvent(Parcel in) {
    super(in);
    turfId = in.readInt();
  }
}
