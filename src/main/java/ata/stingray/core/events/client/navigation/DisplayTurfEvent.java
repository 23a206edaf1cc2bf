/*
 * Final navigation event that opens a turf by type id, with flags for PvP and ownership. After
 * NavigationEvent's data it writes the id as an int and each flag as one byte, and the Parcel
 * constructor reads them back in that order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayTurfEvent extends NavigationEvent {

  public final int turfTypeId;
  public final boolean isPvp;
  public final boolean owned;

  /**
   * The two-argument form fixes owned to false, so a turf opened this way is always marked as not
   * owned.
   */
  public DisplayTurfEvent(int turfTypeId, boolean isPvp) {
    super();
    this.turfTypeId = turfTypeId;
    this.isPvp = isPvp;
    owned = false;
  }

  public DisplayTurfEvent(int turfTypeId, boolean isPvp, boolean owned) {
    super();
    this.turfTypeId = turfTypeId;
    this.isPvp = isPvp;
    this.owned = owned;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayTurfEvent> CREATOR = new Parcelable.Creator<DisplayTurfEvent>() {
    public DisplayTurfEvent createFromParcel(Parcel in) {
      return new DisplayTurfEvent(in);
    }

    public DisplayTurfEvent[] newArray(int size) {
      return new DisplayTurfEvent[size];
    }
  };

  /**
   * The field order here, turfTypeId, isPvp and then owned, must match the reads in the Parcel
   * constructor.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(turfTypeId);
    // Each boolean is written as a byte, 1 for true and 0 for false.
    dest.writeByte((byte)(isPvp ? 1 : 0));
    dest.writeByte((byte)(owned ? 1 : 0));
  }

  protected DisplayTurfEvent(Parcel in) {
    super(in);
    turfTypeId = in.readInt();
    // Any non-zero byte decodes as true, so only 0 gives false.
    isPvp = in.readByte() != 0;
    owned = in.readByte() != 0;
  }
}
