/*
 * Upper bounds for stat bars, filled from JSON by CarStats.getStatMaximums.
 */
package ata.stingray.core.resources;

public class CarStatsMaxConfig {
    public double power;
    public double weight;
    public double skidpad;
    public double zeroToSixty;
    public double quarterMile;
    public double brakingDistance;
}
