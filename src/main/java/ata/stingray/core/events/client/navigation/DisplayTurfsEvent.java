/*
 * Navigation event that opens the turfs view for a city id, with changeCity and newCity flags. The
 * constructors fill any omitted arguments with cityId -1 and false flags. In the parcel, the id is
 * written as an int and each flag as a byte, after NavigationEvent's data and in the order read
 * back.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayTurfsEvent extends NavigationEvent {

  public int cityId;
  public boolean changeCity;
  public boolean newCity;

  /**
   * With no arguments, cityId is set to -1 and both flags to false.
   */
  public DisplayTurfsEvent() {
    super();
    this.cityId = -1;
    this.changeCity = false;
    this.newCity = false;
  }

  /**
   * Sets only the city id; both flags default to false.
   */
  public DisplayTurfsEvent(int cityId) {
    super();
    this.cityId = cityId;
    this.changeCity = false;
    this.newCity = false;
  }

  /**
   * Sets the city id and changeCity; newCity is always false.
   */
  public DisplayTurfsEvent(int cityId, boolean changeCity) {
    super();
    this.cityId = cityId;
    this.changeCity = changeCity;
    this.newCity = false;
  }

  /**
   * The only constructor that can set newCity to true.
   */
  public DisplayTurfsEvent(int cityId, boolean changeCity, boolean newCity) {
    super();
    this.cityId = cityId;
    this.changeCity = changeCity;
    this.newCity = newCity;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayTurfsEvent> CREATOR = new Parcelable.Creator<DisplayTurfsEvent>() {
    public DisplayTurfsEvent createFromParcel(Parcel in) {
      return new DisplayTurfsEvent(in);
    }

    public DisplayTurfsEvent[] newArray(int size) {
      return new DisplayTurfsEvent[size];
    }
  };

  /**
   * Must stay in step with the Parcel constructor: base data first, then cityId, changeCity and
   * newCity.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(cityId);
    // Booleans are encoded as a single byte, 1 for true and 0 for false.
    dest.writeByte((byte) (changeCity ? 1 : 0));
    dest.writeByte((byte) (newCity ? 1 : 0));
  }

  /**
   * Used by CREATOR; each flag reads as true for any non-zero byte, so a stored 1 restores true
   * and 0 restores false.
   */
  protected DisplayTurfsEvent(Parcel in) {
    super(in);
    cityId = in.readInt();
    changeCity = in.readByte() != 0;
    newCity = in.readByte() != 0;
  }
}
