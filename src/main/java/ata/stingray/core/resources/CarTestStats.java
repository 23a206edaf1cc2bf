/*
 * Two package-private maps keying required and aggregate car stats by string.
 */
package ata.stingray.core.resources;

import java.util.Map;

public class CarTestStats {
Map<String, CarRequiredStats> requiredStats;
Map<String, CarStats> aggregateStats;
}
