package ata.stingray.core.events.client;

import android.util.SparseArray;

import ata.stingray.core.resources.Crate;

/**
 * An event for an update to a user's crates
 */
public class CratesEvent {

    public SparseArray<Crate> crates;

    /**
     * Stores the caller's SparseArray directly; it is neither copied nor checked.
     */
    public CratesEvent(SparseArray<Crate> crates) {
        this.crates = crates;
    }
}
