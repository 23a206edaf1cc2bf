/*
 * Holds one game event record: a position, an event name, a quality value and a finish segment.
 * Android can pass it between components as a Parcelable, through CREATOR, the Parcel constructor
 * and writeToParcel.
 */
package ata.stingray.core.race.v2;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.Nullable;

/**
 * Class to store game event data.
 */
public class ActionRecord implements Parcelable {

  /**
   * Android uses this to rebuild records from a Parcel, and to allocate arrays of them, when
   * unparcelling.
   */
  public static final Parcelable.Creator<ActionRecord> CREATOR = new Parcelable.Creator<ActionRecord>() {
    @Override
    @Nullable
    public ActionRecord createFromParcel(Parcel source) {
      return new ActionRecord(source);
    }

    @Override
    public ActionRecord[] newArray(int size) {
      return new ActionRecord[size];
    }
  };

  public float position;
  public String event;
  public float quality;
  public int finishSegment;

  public ActionRecord(float position, String event, float quality, int finishSegment) {
    this.position = position;
    this.event = event;
    this.quality = quality;
    this.finishSegment = finishSegment;
  }

  /**
   * Reads the fields in the exact order writeToParcel writes them: float, String, float, int.
   * Changing either side alone misaligns every later field.
   */
  public ActionRecord(Parcel source) {
    position = source.readFloat();
    event = source.readString();
    quality = source.readFloat();
    finishSegment = source.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(position);
    dest.writeString(event);
    dest.writeFloat(quality);
    dest.writeInt(finishSegment);
  }

}
