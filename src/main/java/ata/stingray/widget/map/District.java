/*
 * Plain holder for a district's id, its lock flag and its turfs, which start as an empty linked
 * list.
 */
package ata.stingray.widget.map;

import ata.stingray.core.resources.Turf;

import java.util.LinkedList;
import java.util.List;

public class District {
    public int districtId;
    public boolean locked;
    public List<Turf> turfs;

    public District(int districtId) {
        this.districtId= districtId;
        this.turfs = new LinkedList<Turf>();
    }
}
