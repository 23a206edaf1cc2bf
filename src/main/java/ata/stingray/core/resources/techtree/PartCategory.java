/*
 * Maps a part category's numeric id to drawable resource ids in three sizes: a small garage icon,
 * a medium reward image and a large garage icon. All three switches group the ids the same way: 1
 * wheel, 3 and 4 brake, 12, 22 and 23 exhaust, 7, 9, 11, 24 and 26 engine, 13, 16 and 17
 * transmission. They differ in how they treat id 2 and ids that are not listed. The other fields
 * are plain data.
 */
package ata.stingray.core.resources.techtree;

import ata.stingray.R;

public class PartCategory {
    public int id;
    public String category;
    public String subCategory;
    public String description;
    public float sortRank;

    /**
     * The starting value is the body icon, so id 2 and every unlisted id return the body icon.
     * Putting default first in the switch does not change matching, because Java jumps straight to
     * the case that matches the value. Example: id 22 gives the exhaust icon and id 5 gives the
     * body icon.
     */
    public int getImageResource() {
        int retImage = R.drawable.garage_part_icons_body;
        switch (id) {
            default:
                break;
            case 1: {
                retImage = R.drawable.garage_part_icons_wheel;
                break;
            }
            case 3:
            case 4: {
                retImage = R.drawable.garage_part_icons_brake_pad;
                break;
            }
            case 12:
            case 22:
            case 23: {
                retImage = R.drawable.garage_part_icons_exhaust;
                break;
            }
            case 7:
            case 9:
            case 11:
            case 24:
            case 26: {
                retImage = R.drawable.garage_part_icons_engine;
                break;
            }
            case 13:
            case 16:
            case 17: {
                retImage = R.drawable.garage_part_icons_transmission;
                break;
            }
        }
        return retImage;
    }

    /**
     * Unlike the small icon, id 2 is matched explicitly to the body image, and any unlisted id
     * falls to the paint category image. Example: id 16 gives the transmission image and id 5
     * gives the paint image.
     */
    public int getMediumImageResource() {
        int retImage;
        switch (id) {
            case 1: {
                retImage = R.drawable.race_reward_component_wheel;
                break;
            }
            case 2: {
                retImage = R.drawable.race_reward_component_body;
                break;
            }
            case 3:
            case 4: {
                retImage = R.drawable.race_reward_component_brake;
                break;
            }
            case 12:
            case 22:
            case 23: {
                retImage = R.drawable.race_reward_component_exhaust;
                break;
            }
            case 7:
            case 9:
            case 11:
            case 24:
            case 26: {
                retImage = R.drawable.race_reward_component_engine;
                break;
            }
            case 13:
            case 16:
            case 17: {
                retImage = R.drawable.race_reward_component_transmission;
                break;
            }
            default: {
                retImage = R.drawable.garage_upgrade_category_paint;
                break;
            }
        }
        return retImage;
    }

    /**
     * Uses the same grouping as the medium variant: id 2 maps to the large body icon and unlisted
     * ids fall back to the paint category image, so adding a category id means updating all three
     * switches.
     */
    public int getLargeImageResource() {
        int retImage;
        switch (id) {
            case 1: {
                retImage = R.drawable.garage_part_icon_wheel_large;
                break;
            }
            case 2: {
                retImage = R.drawable.garage_part_icon_body_large;
                break;
            }
            case 3:
            case 4: {
                retImage = R.drawable.garage_part_icon_brake_pad_large;
                break;
            }
            case 12:
            case 22:
            case 23: {
                retImage = R.drawable.garage_part_icon_exhaust_large;
                break;
            }
            case 7:
            case 9:
            case 11:
            case 24:
            case 26: {
                retImage = R.drawable.garage_part_icon_engine_large;
                break;
            }
            case 13:
            case 16:
            case 17: {
                retImage = R.drawable.garage_part_icon_transmission_large;
                break;
            }
            default: {
                retImage = R.drawable.garage_upgrade_category_paint;
                break;
            }
        }
        return retImage;
    }
}
