/*
 * Store product with a crate count, a car id, a premium cost, a sort rank and a three-valued state
 * code.
 */
package ata.stingray.core.resources;

public class CratesStoreProduct {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_SALE = 1;
	public static final int STATE_POPULAR = 2;

    public int id;
    public int carId;
    public int numCrates;
    public int premiumCost;
    public String description;
    public int sortRank;
    public int state;

}
