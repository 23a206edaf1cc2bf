/*
 * Plain data holder grouping three integers: time, cost and point.
 */
package ata.stingray.core.resources.techtree;

public class StatCost {

    public int time;
    public int cost;
    public int point;
}
