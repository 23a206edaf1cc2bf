/*
 * Data holder: for each integer key, a map from string names to long values.
 */
package ata.stingray.app.fragments.garage;

import java.util.Map;

public class GaragePartsViewTime
{
    public Map<Integer, Map<String, Long>> data;
}
