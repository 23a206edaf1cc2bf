/*
 * Event object asking for the store to be shown, carrying the store state to open on, which is
 * CASH unless the constructor is given another.
 */
package ata.stingray.core.events.client;

import ata.stingray.app.fragments.common.StoreFragment;

public class DisplayStoreEvent {
    public StoreFragment.StoreState defaultState = StoreFragment.StoreState.CASH;

    public DisplayStoreEvent() { }

    public DisplayStoreEvent(StoreFragment.StoreState defaultState) {
        this.defaultState = defaultState;
    }
}
