/*
 * Store product fields: cash granted, premium cost, sort rank, and a state code with three named
 * values.
 */
package ata.stingray.core.resources;

public class CashStoreProduct {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_SALE = 1;
	public static final int STATE_POPULAR = 2;

    public int id;
    public int cash;
    public int premiumCost;
    public String description;
    public int sortRank;
    public int state;

}
