/*
 * Event carrying a SparseArray of NosState objects keyed by integer.
 */
package ata.stingray.core.events.client;

import android.util.SparseArray;

import ata.stingray.core.resources.NosState;

public class NosStateEvent {
    public SparseArray<NosState> nosState;

    public NosStateEvent(SparseArray<NosState> nosState) {
        this.nosState = nosState;
    }
}
