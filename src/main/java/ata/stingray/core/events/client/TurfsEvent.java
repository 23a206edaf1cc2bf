/*
 * Read-only holder of turf data, offering area lookups over a SparseArray of per-area turf arrays.
 */
package ata.stingray.core.events.client;

import android.util.SparseArray;

import ata.stingray.core.resources.Turf;

/**
 * Carries the player's own turfs as well as the turfs registered per area.
 */
public class TurfsEvent {
    private SparseArray<SparseArray<Turf>> turfs;
    private SparseArray<Turf> ownTurfs;
    
    public TurfsEvent(SparseArray<SparseArray<Turf>> turfs, SparseArray<Turf> ownTurfs) {
        this.turfs = turfs;
        this.ownTurfs = ownTurfs;
    }
    
    public boolean hasArea(int areaId) {
        // Returns false for an area with no entry, which getTurfs would return as null.
        return turfs.get(areaId) != null;
    }
    
    public SparseArray<Turf> getTurfs(int areaId) {
        return turfs.get(areaId);
    }
    
    public SparseArray<Turf> getOwnTurfs() {
        return ownTurfs;
    }
}
