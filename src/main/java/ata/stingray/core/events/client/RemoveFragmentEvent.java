/*
 * Event carrying the tag of a fragment to remove.
 */
package ata.stingray.core.events.client;

public class RemoveFragmentEvent {
    public String tag;

    public RemoveFragmentEvent(String tag) {
        this.tag = tag;
    }
}
