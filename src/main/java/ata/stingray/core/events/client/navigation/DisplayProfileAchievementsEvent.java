/*
 * Navigation event with no fields of its own that requests the profile achievements screen. It is
 * Parcelable through NavigationEvent, and its CREATOR rebuilds instances from only the base
 * class's data.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayProfileAchievementsEvent extends NavigationEvent {

  public DisplayProfileAchievementsEvent() {
    super();
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayProfileAchievementsEvent> CREATOR = new Parcelable.Creator<DisplayProfileAchievementsEvent>() {
    public DisplayProfileAchievementsEvent createFromParcel(Parcel in) {
      return new DisplayProfileAchievementsEvent(in);
    }

    public DisplayProfileAchievementsEvent[] newArray(int size) {
      return new DisplayProfileAchievementsEvent[size];
    }
  };

  /**
   * Reads only what super(in) consumes, matching the inherited writeToParcel that this class does
   * not override.
   */
  protected DisplayProfileAchievementsEvent(Parcel in) {
    super(in);
  }
}
