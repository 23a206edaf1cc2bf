/*
 * Carries an NPC dialog's four strings between Android components by writing them into a Parcel
 * and rebuilding the object from it through CREATOR.
 */
package ata.stingray.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The NPCDialogContainer class is used to wrap together
 * a name of an image asset, title, body text and button label
 *
 */
public class NPCDialogContainer implements Parcelable {

    public String NPCImageName, title, text, buttonLabel;

    public NPCDialogContainer(String NPCImageName, String title, String text, String buttonLabel) {
        this.NPCImageName = NPCImageName;
        this.title = title;
        this.text = text;
        this.buttonLabel = buttonLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The strings are read back by position, so this write order must match the constructor
        // argument order used in createFromParcel.
        parcel.writeString(NPCImageName);
        parcel.writeString(title);
        parcel.writeString(text);
        parcel.writeString(buttonLabel);
    }

    public static final Parcelable.Creator<NPCDialogContainer> CREATOR = new Parcelable.Creator<NPCDialogContainer>() {
        @Override
        public NPCDialogContainer createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four readString calls restore the
            // fields in the same order they were written.
            return new NPCDialogContainer(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public NPCDialogContainer[] newArray(int size) {
            return new NPCDialogContainer[size];
        }
    };
}
