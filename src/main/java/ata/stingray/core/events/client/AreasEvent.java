package ata.stingray.core.events.client;

import ata.stingray.core.resources.Area;

import java.util.List;

/**
 * Triggered once all areas have been successfully downloaded
 */
public class AreasEvent {
    public List<Area> areas;

    /**
     * Keeps the given list itself; it is neither copied nor null-checked.
     */
    public AreasEvent(List<Area> areas) {
        this.areas = areas;
    }
}
