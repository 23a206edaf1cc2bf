/*
 * Base for parcelable navigation events that link into a chain through nextEvent. The whole chain
 * is written to and read from a Parcel as nested Parcelables.
 */
package ata.stingray.core.events.client.navigation;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class NavigationEvent implements Parcelable {

    public NavigationEvent nextEvent;

    public NavigationEvent() {
        super();
    }

    public NavigationEvent(NavigationEvent nextEvent) {
        this.nextEvent = nextEvent;
    }

    protected NavigationEvent(Parcel in) {
        this.nextEvent = in.readParcelable(NavigationEvent.class.getClassLoader());
    }

    /**
     * Recurses to the last event and attaches next there, then returns this. For example,
     * a.chain(b).chain(c) sets a.next to b, then b.next to c.
     */
    public NavigationEvent chain(NavigationEvent next) {
        if (this.nextEvent == null) {
            this.nextEvent = next;
        } else {
            this.nextEvent.chain(next);
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(nextEvent, 0);
    }
}
