/*
 * Holds tuning values for energy, polling, premium cost constants and two stat discounts;
 * turfPollRate defaults to 5.
 */
package ata.stingray.core.resources;

import java.util.List;

public class StingrayConfig {
    public int energyRegenTime;
    public int energyRefillCost;
    public int maxEnergy;
    public int pollRate;
    public int turfPollRate = 5;
    public List<Integer> premiumCostConstants;
    public float levelOneStatDiscount;
    public float levelTwoStatDiscount;
}
