/*
 * Navigation event that asks the garage to show an Effect, either UPGRADE or PURCHASE. The effect
 * crosses parcels as its int ordinal, written after the base data and decoded through
 * Effect.values() in the matching order.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayGarageEffectEvent extends NavigationEvent {

  public enum Effect {
    UPGRADE,
    PURCHASE;
  }

  public Effect effect;

  public DisplayGarageEffectEvent(Effect effect) {
    super();
    this.effect = effect;
  }

  // ---- Parcelable ----
  public static final Parcelable.Creator<DisplayGarageEffectEvent> CREATOR = new Parcelable.Creator<DisplayGarageEffectEvent>() {
    public DisplayGarageEffectEvent createFromParcel(Parcel in) {
      return new DisplayGarageEffectEvent(in);
    }

    public DisplayGarageEffectEvent[] newArray(int size) {
      return new DisplayGarageEffectEvent[size];
    }
  };

  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // effect must be non-null here, because ordinal() is called on it. Decoding depends on
    // constant order: PURCHASE writes 1 and reads back as values()[1], so reordering or inserting
    // constants changes what already-written parcels decode to.
    dest.writeInt(effect.ordinal());
  }

  protected DisplayGarageEffectEvent(Parcel in) {
    super(in);
    // An int outside the range of values() makes this lookup throw ArrayIndexOutOfBoundsException
    // instead of returning an effect.
    effect = Effect.values()[in.readInt()];
  }
}
