/*
 * TurfPosition is an immutable key made of area, x and y. equals and hashCode use the same three
 * fields, so positions work as HashMap keys and in sets.
 */
package ata.stingray.core.resources;

public class TurfPosition {
    public final int area;
    public final int x;
    public final int y;
    
    public TurfPosition(int area, int x, int y) {
        this.area = area;
        this.x = x;
        this.y = y;
    }
    
    @Override
    public boolean equals(Object o) {
        return o instanceof TurfPosition &&
               ((TurfPosition)o).area == area &&
               ((TurfPosition)o).x    == x &&
               ((TurfPosition)o).y    == y;
    }
    
    @Override
    public int hashCode() {
        // A 31-based polynomial over the fields: (1, 2, 3) gives ((1*31+1)*31+2)*31+3 = 30817.
        int hash = 1;
        hash = 31 * hash + area;
        hash = 31 * hash + x;
        hash = 31 * hash + y;
        return hash;
    }
    
    @Override
    public String toString() {
        return String.format("TurfPosition{area=%d, x=%d, y=%d}", area, x, y);
    }
}
