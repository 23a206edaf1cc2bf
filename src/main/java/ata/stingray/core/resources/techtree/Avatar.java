/*
 * Plain data holder for an avatar entry: a description, two prices, an active flag and four
 * integer ratings.
 */
package ata.stingray.core.resources.techtree;

public class Avatar {
    public int id;
    public String description;
    public int cost;
    public int premiumCost;
    public boolean active;

    public int focus;
    public int steering;
    public int brakeControl;
    public int throttle;
}
