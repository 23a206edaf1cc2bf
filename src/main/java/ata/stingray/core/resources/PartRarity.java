/*
 * Maps integer rarity codes to a label, a color resource and a small drawable, each through a
 * switch with a default branch.
 */
package ata.stingray.core.resources;

import android.content.res.Resources;

import ata.stingray.R;

public class PartRarity {
    public static final int NONE     = -1;
    public static final int STOCK    = 0;
    public static final int COMMON   = 1;
    public static final int UNCOMMON = 2;
    public static final int RARE     = 3;
    public static final int EPIC     = 4;
    
    /**
     * Codes 1 to 4 read as Stage 1 to 4; NONE and any value outside 0 to 4 fall to the default and
     * give None.
     */
    public static String getRarityString(int rarity) {
        switch (rarity) {
            case STOCK:
                return "Stock";
            case COMMON:
                return "Stage 1";
            case UNCOMMON:
                return "Stage 2";
            case RARE:
                return "Stage 3";
            case EPIC:
                return "Stage 4";
            default:
                return "None";
        }
    }

    /**
     * STOCK, NONE and any unknown code share the default branch and get the stock color, unlike
     * getRarityString, which labels NONE apart from STOCK.
     */
    public static int getRarityColor(Resources res, int rarity) {
        switch (rarity) {
            case COMMON:
                return res.getColor(R.color.part_common);
            case UNCOMMON:
                return res.getColor(R.color.part_uncommon);
            case RARE:
                return res.getColor(R.color.part_rare);
            case EPIC:
                return res.getColor(R.color.part_epic);
            default:
                return res.getColor(R.color.part_stock);
        }
    }

    /**
     * Returns a drawable id, not a drawable; as with colors, STOCK, NONE and unknown codes all get
     * the stock image.
     */
    public static int getSmallImageResource(int rarity) {
        switch (rarity) {
            case COMMON:
                return R.drawable.rarity_common;
            case UNCOMMON:
                return R.drawable.rarity_uncommon;
            case RARE:
                return R.drawable.rarity_rare;
            case EPIC:
                return R.drawable.rarity_epic;
            default:
                return R.drawable.rarity_stock;
        }
    }
}
