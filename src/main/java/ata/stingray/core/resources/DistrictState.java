/*
 * Snapshot of a district's unlock and conquest flags plus per-turf flags held in SparseArrays
 * keyed by int. The constructor delegates to update, which stores the given arrays by reference
 * without copying them, so later changes the caller makes to those arrays show up here.
 */
package ata.stingray.core.resources;

import android.util.SparseArray;

import java.util.List;

public class DistrictState {
    public boolean unlocked;
    public boolean conquered;
	public SparseArray<List<Integer>> turfUnlockMap;
    public SparseArray<Boolean> turfsUnlocked;
    public SparseArray<Boolean> turfsConquered;

    public DistrictState(boolean unlocked, boolean conquered, SparseArray<Boolean> turfsUnlocked, SparseArray<Boolean> turfsConquered, SparseArray<List<Integer>> turfUnlockMap) {
        update(unlocked, conquered, turfsUnlocked, turfsConquered, turfUnlockMap);
    }
    public void update(boolean unlocked, boolean conquered, SparseArray<Boolean> turfsUnlocked, SparseArray<Boolean> turfsConquered, SparseArray<List<Integer>> turfUnlockMap) {
        this.unlocked = unlocked;
        this.conquered = conquered;
        this.turfsUnlocked = turfsUnlocked;
        this.turfsConquered = turfsConquered;
		this.turfUnlockMap = turfUnlockMap;
    }

    /**
     * Counts the entries whose value is true, e.g. {1:true, 2:false, 4:true} gives 2. A stored
     * null Boolean throws NullPointerException on unboxing.
     */
    public int getNumTurfsUnlocked() {
        int count = 0;
        for(int i = 0; i < turfsUnlocked.size(); i++ )
            if(turfsUnlocked.valueAt(i))
                count++;
        return count;
    }

    public int getNumTurfsConquered() {
        int count = 0;
        for(int i = 0; i < turfsConquered.size(); i++ )
            if(turfsConquered.valueAt(i))
                count++;
        return count;
    }

    /**
     * Uses the size of turfsUnlocked only, so the result matches the conquered count's range only
     * when both arrays hold the same keys.
     */
    public int getNumTurfs() {
        return turfsUnlocked.size();
    }
}
