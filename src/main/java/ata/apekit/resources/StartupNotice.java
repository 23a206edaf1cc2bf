/*
 * Carries a startup notice between components as a Parcelable, written and read as content, url,
 * then locked.
 */
package ata.apekit.resources;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notice shown after login: HTML content, an optional link, and whether it blocks continuing.
 */
public class StartupNotice implements Parcelable {
    public String content;
    public String url;
    public boolean locked;

    public StartupNotice() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one side without the
     * other misaligns every later field.
     */
    protected StartupNotice(Parcel in) {
        content = in.readString();
        url = in.readString();
        locked = in.readByte() == 1;
    }

    public static final Parcelable.Creator<StartupNotice> CREATOR = new Parcelable.Creator<StartupNotice>() {
        public StartupNotice createFromParcel(Parcel source) {
            return new StartupNotice(source);
        }

        public StartupNotice[] newArray(int size) {
            return new StartupNotice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(url);
        // locked travels as a byte, 1 for true and 0 for false.
        dest.writeByte((byte) (locked ? 1 : 0));
    }
}
