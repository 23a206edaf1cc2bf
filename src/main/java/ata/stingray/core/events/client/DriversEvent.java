/*
 * Event carrying drivers keyed by id, with the current driver picked from them.
 */
package ata.stingray.core.events.client;

import android.util.SparseArray;

import ata.stingray.core.resources.Driver;

public class DriversEvent {
    public int currentDriverId;
    public SparseArray<Driver> drivers;

    public DriversEvent(SparseArray<Driver> drivers) {
        this.drivers = drivers;
        // Defaults to the smallest key, since SparseArray keeps its keys sorted ascending, so the
        // array needs at least one entry.
        this.currentDriverId = drivers.keyAt(0);
    }

    public Driver getCurrentDriver() {
        return (drivers != null) ? drivers.get(currentDriverId) : null;
    }
}
