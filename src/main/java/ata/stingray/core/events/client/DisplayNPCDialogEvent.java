/*
 * Describes a dialog with an optional avatar, a title, text and a button label, a Runnable action,
 * and display options: a background darkening flag, an enqueue flag with a priority, and a
 * forced-action flag. Instances come either from the Builder, which fills in defaults that chained
 * setters then adjust, or from a Parcel through CREATOR, which reads the fields back in the order
 * writeToParcel writes them. The Runnable is not written to the Parcel, so an instance rebuilt
 * from a Parcel has a null action.
 */
package ata.stingray.core.events.client;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.Nullable;

public class DisplayNPCDialogEvent implements Parcelable {

    public int avatarType;
    public int avatarId;

    public String title;
    public String text;
    public String buttonLabel;

    public Runnable action;

    public boolean darkenBackground;

    public boolean enqueue;
    public int enqueuePriority;

    public boolean forceAction;

    private DisplayNPCDialogEvent() {}

    /**
     * Reads the fields in the same order that writeToParcel writes them; if either order is
     * changed without the other, the values land in the wrong fields.
     */
    public DisplayNPCDialogEvent(Parcel parcelable) {
        avatarType = parcelable.readInt();
        avatarId = parcelable.readInt();
        title = parcelable.readString();
        text = parcelable.readString();
        buttonLabel = parcelable.readString();
        // Booleans are stored as 1 or 0, so any other int is read back as false.
        darkenBackground = parcelable.readInt() == 1;
        enqueue = parcelable.readInt() == 1;
        enqueuePriority = parcelable.readInt();
        forceAction = parcelable.readInt() == 1;
    }

    /**
     * Leaves the avatar ids at 0 and every flag false; the Builder overwrites these with its own
     * defaults.
     */
    public DisplayNPCDialogEvent(String title, String text, String buttonLabel) {
        this.title = title;
        this.text = text;
        this.buttonLabel = buttonLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(avatarType);
        dest.writeInt(avatarId);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(buttonLabel);
        dest.writeInt(darkenBackground ? 1 : 0);
        dest.writeInt(enqueue ? 1 : 0);
        dest.writeInt(enqueuePriority);
        dest.writeInt(forceAction ? 1 : 0);
    }

    public static final Parcelable.Creator<DisplayNPCDialogEvent> CREATOR
            = new Parcelable.Creator<DisplayNPCDialogEvent>() {
        @Override @Nullable
        public DisplayNPCDialogEvent createFromParcel(Parcel source) {
            return new DisplayNPCDialogEvent(source);
        }

        @Override
        public DisplayNPCDialogEvent[] newArray(int size) {
            return new DisplayNPCDialogEvent[size];
        }
    };

    public static class Builder {

        private DisplayNPCDialogEvent ev;

        /**
         * The defaults are avatar type and id -1, no action, a darkened background, enqueueing at
         * priority 0, and no forced action.
         */
        public Builder(String title, String text, String buttonLabel) {
            ev = new DisplayNPCDialogEvent(title, text, buttonLabel);
            ev.avatarType = -1;
            ev.avatarId = -1;
            ev.action = null;
            ev.darkenBackground = true;
            ev.enqueue = true;
            ev.enqueuePriority = 0;
            ev.forceAction = false;
        }

        public Builder avatar(int type, int id) {
            ev.avatarType = type;
            ev.avatarId = id;
            return this;
        }

        public Builder action(Runnable action) {
            ev.action = action;
            return this;
        }

        public Builder forceAction(boolean forced) {
            ev.forceAction = forced;
            return this;
        }

        public Builder darkenBackground(boolean darken) {
            ev.darkenBackground = darken;
            return this;
        }

        public Builder enqueue(boolean enqueue) {
            ev.enqueue = enqueue;
            return this;
        }

        public Builder enqueuePriority(int priority) {
            ev.enqueuePriority = priority;
            return this;
        }

        /**
         * Returns the same instance on every call, so setter calls made after build still change
         * the event that was returned.
         */
        public DisplayNPCDialogEvent build() {
            return ev;
        }

    }


}
