/*
 * Event carrying a SparseArray of TurfProgression entries for the unlocked turfs.
 */
package ata.stingray.core.events.client;

import android.util.SparseArray;

import ata.stingray.core.resources.TurfProgression;

public class UnlockedTurfsEvent {

    public SparseArray<TurfProgression> unlockedTurfs;

    public UnlockedTurfsEvent(SparseArray<TurfProgression> unlockedTurfs) {
        this.unlockedTurfs = unlockedTurfs;
    }
}
