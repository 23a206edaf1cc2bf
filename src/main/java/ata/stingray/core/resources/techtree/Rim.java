/*
 * Plain data holder for a rim entry tied to a car id, with name, texture file, two prices and an
 * active flag.
 */
package ata.stingray.core.resources.techtree;

public class Rim {
    public int id;
    public int carId;
    public String name;
    public String textureFile;
    public int cost;
    public int premiumCost;
    public boolean active;
}
