/*
 * Extends NavigationEvent with the SocialFragment tab to open, defaulting to FRIENDS, and parcels
 * that tab as a string written after the superclass state.
 */
package ata.stingray.core.events.client;

import android.os.Parcel;
import android.os.Parcelable;

import ata.stingray.app.fragments.social.SocialFragment;
import ata.stingray.core.events.client.navigation.NavigationEvent;

public class DisplaySocialEvent extends NavigationEvent {

    public SocialFragment.Tab defaultTab;

    public DisplaySocialEvent() {
        this(SocialFragment.Tab.FRIENDS);
    }

    public DisplaySocialEvent(SocialFragment.Tab defaultTab) {
        this.defaultTab = defaultTab;
    }

    protected DisplaySocialEvent(Parcel in) {
        super(in);
        // valueOf turns the stored string back into a Tab constant and throws
        // IllegalArgumentException if no constant has that name.
        defaultTab = SocialFragment.Tab.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The reading side passes this string to valueOf, so it has to match the constant's name
        // for the tab to round-trip.
        parcel.writeString(defaultTab.toString());
    }

    public static final Parcelable.Creator<DisplaySocialEvent> CREATOR
            = new Parcelable.Creator<DisplaySocialEvent>() {
        public DisplaySocialEvent createFromParcel(Parcel in) {
            return new DisplaySocialEvent(in);
        }

        public DisplaySocialEvent[] newArray(int size) {
            return new DisplaySocialEvent[size];
        }
    };

}
