/*
 * Defines the string names of tutorial tasks. TutorialProgressionManager posts PVP_TURF_ONE and
 * PVP_TURF_WIN directly, and posts completion events using task names taken from the tech tree.
 */
package ata.stingray.core.tutorial;

public class TutorialTaskNames {

    /**
     * The welcome task's name differs from its constant name, so compare on the value, not the
     * identifier.
     */
    public static final String WELCOME = "intro_1";
    public static final String TRAIN_DRIVER = "train_driver";
    public static final String TRAIN_DRIVER_FLOATING = "train_driver_floating";
    public static final String PURCHASE_CAR = "purchase_car";
    public static final String CUSTOMIZE_CAR = "customize_car";
    public static final String UPGRADE_ENGINE = "upgrade_engine";
    public static final String ADD_STEERING_STATS = "add_steering_stats";
    public static final String ADD_THROTTLE_STATS = "add_throttle_stats";
    public static final String ADD_BRAKING_STATS = "add_braking_stats";
    public static final String ADD_FOCUS_STATS = "add_focus_stats";

    public static final String TURF_ONE = "turf_1";
    public static final String TURF_TWO = "turf_2";
    public static final String TURF_THREE = "turf_3";
    public static final String TURF_FOUR = "turf_4";
    public static final String TURF_FIVE = "turf_5";

    /**
     * One lost-race task name per turf, matching the five turf task names above.
     */
    public static final String TURF_ONE_LOST = "turf_1_lost";
    public static final String TURF_TWO_LOST = "turf_2_lost";
    public static final String TURF_THREE_LOST = "turf_3_lost";
    public static final String TURF_FOUR_LOST = "turf_4_lost";
    public static final String TURF_FIVE_LOST = "turf_5_lost";

    public static final String TURF_TWO_RERACE = "turf_2_rerace";
    public static final String TURF_ONE_BONUS_COLLECT = "turf_1_bonus";

    /**
     * Both are posted 20 ms after a TurfsEvent with own turfs: the first is completed and the
     * second is started.
     */
    public static final String PVP_TURF_ONE = "pvp_turf_1";
    public static final String PVP_TURF_WIN = "pvp_turf_1_win";
}
