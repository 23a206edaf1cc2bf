/*
 * Plain data holder for a paint color entry with two int colors, two prices, a city id and a float
 * sort rank.
 */
package ata.stingray.core.resources.techtree;

public class CarColor {
    public int id;
    public String name;
    public int color;
    public int secondColor;
    public boolean pearlescent;
    public int cost;
    public int premiumCost;
    public int cityId;
    public float sortRank;
}
