/*
 * Navigation event that opens the dealership for a city id. It adds one int to NavigationEvent's
 * parcel data, writing it after the base fields and reading it back in that same order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayDealershipEvent extends NavigationEvent {
  public int cityId;

  /**
   * Leaves cityId at Java's default of 0.
   */
  public DisplayDealershipEvent() {
    super();
  }

  public DisplayDealershipEvent(int cityId) {
    this.cityId = cityId;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayDealershipEvent> CREATOR = new Parcelable.Creator<DisplayDealershipEvent>() {
    public DisplayDealershipEvent createFromParcel(Parcel in) {
      return new DisplayDealershipEvent(in);
    }

    public DisplayDealershipEvent[] newArray(int size) {
      return new DisplayDealershipEvent[size];
    }
  };

  /**
   * The base class must write first, because the Parcel constructor calls super(in) before reading
   * cityId; swapping either order would misread every field.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(cityId);
  }

  /**
   * Used only by CREATOR; consumes the base data, then the one int written above.
   */
  protected DisplayDealershipEvent(Parcel in) {
    super(in);
    cityId = in.readInt();
  }
}
