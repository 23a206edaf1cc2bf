/*
 * Converts a wait time in seconds into a premium cost using a table of (seconds, cost) pairs, and
 * can apply a discount based on how many stats are used. The table and both discounts are static,
 * so setConstants and setStatDiscounts change them for every caller.
 */
package ata.stingray.util;

import java.util.List;

public class Purchase {
    public static final int SECONDS_PER_MINUTE = 60;
    public static final int SECONDS_PER_HOUR = 60 * 60;
    public static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;
    public static final int SECONDS_PER_WEEK = (SECONDS_PER_DAY * 7);

    /**
     * Flat pairs with threshold seconds at even indices and cost at odd indices, in ascending
     * order of seconds.
     */
    private static int[] COSTS = {
        60, 5,
        300, 15,
        3600, 120,
        (SECONDS_PER_DAY), 1200,
        (SECONDS_PER_DAY * 7), 3000
    };

    private static float LEVEL_ONE_STAT_DISCOUNT = 0.0f;
    private static float LEVEL_TWO_STAT_DISCOUNT = 0.0f;

    /**
     * The list must keep the same layout: an even number of entries, in ascending pairs, and not
     * empty.
     */
    public static void setConstants(List<Integer> constants){
        COSTS = new int[constants.size()];

        for(int i = 0; i < constants.size(); i++){
            COSTS[i] = constants.get(i);
        }
    }

    public static void setStatDiscounts(float levelOneDiscount, float levelTwoDiscount) {
        LEVEL_ONE_STAT_DISCOUNT = levelOneDiscount;
        LEVEL_TWO_STAT_DISCOUNT = levelTwoDiscount;
    }

    public static Integer premiumCostToSkipWaitTime(Integer waitTimeInSeconds){
        // Convert time to skip into premium cost.
        if (waitTimeInSeconds <= COSTS[0]){
            // Scale linearly below the first bracket.
            return (int)Math.ceil((float)(COSTS[1] * waitTimeInSeconds) / COSTS[0]);
        } else if (waitTimeInSeconds >= COSTS[COSTS.length - 2]) {
            // Scale linearly beyond the last bracket.
            return (int)Math.ceil(COSTS[COSTS.length - 1] * ((float)waitTimeInSeconds / COSTS[COSTS.length - 2]));
        } else {
            // Interpolate.
            for (int i = 0; i < (COSTS.length / 2) - 1; i++){
                // For 1800 seconds with the default table the range is 300 to 3600: a = 3300, b =
                // 105 * 1500 = 157500, ceil(47.7) = 48, plus 15 gives 63.
                if (waitTimeInSeconds >= COSTS[i*2] && waitTimeInSeconds <= COSTS[(i*2) + 2]){
                    float a = COSTS[(i*2) + 2] - COSTS[(i*2)];
                    float b = (COSTS[(i*2) + 3] - COSTS[(i*2) + 1]) * (waitTimeInSeconds - COSTS[(i*2)]);
                    return (int)Math.ceil(b / a) + COSTS[(i*2) + 1];
                }
            }

            // We should never get here.
            return -1;
        }
    }

    static public Integer premiumCostToSkipWaitTimeStats(int waitTimeInSeconds, int statsUsed){
        float discount = 0;

        // Exactly two stats get the first discount, three or more get the second, and fewer than
        // two get no discount.
        if(statsUsed == 2){
            discount = LEVEL_ONE_STAT_DISCOUNT;
        } else if(statsUsed >= 3){
            discount = LEVEL_TWO_STAT_DISCOUNT;
        }

        float waitTime = premiumCostToSkipWaitTime(waitTimeInSeconds);

        // The discount is a fraction taken off the rounded-up base cost, and the result is rounded
        // up again: a cost of 63 with a 0.1 discount gives ceil(56.7) = 57.
        return (int)Math.ceil(waitTime * (1 - discount));
    }
}
