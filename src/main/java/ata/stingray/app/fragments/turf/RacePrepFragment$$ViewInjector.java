/*
 * Binds each view of the race prep layout to the matching field of a RacePrepFragment, and unbinds
 * those fields again. inject looks up every id through the supplied Views.Finder against source,
 * casts the result to the field's declared type and stores it on target. It also routes clicks on
 * both change-car views to target.onChangeCar(). reset sets to null exactly the fields that inject
 * fills, in the same order, so any field added to one method must be added to the other.
 */
package ata.stingray.app.fragments.turf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.StyledTextView;

import butterknife.Views;

public class RacePrepFragment$$ViewInjector {
  /**
   * The single view variable is reused for every lookup. Each cast throws ClassCastException if
   * the layout holds a view of a different type under that id. target is final so that the
   * anonymous click listeners below can call back into it.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.turf.RacePrepFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.race_prep_container);
    target.fragmentContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.race_prep_map_preview);
    target.trackDisplay = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_race_btn);
    target.raceButton = (LinearLayout) view;
    view = finder.findById(source, R.id.race_prep_race_btn_label);
    target.raceButtonLabel = (TextView) view;
    view = finder.findById(source, R.id.race_prep_fuel_container);
    // fuelContainer, starMainContainer and starContainer are stored without a cast, so their
    // layout views may be of any View subclass.
    target.fuelContainer = view;
    view = finder.findById(source, R.id.race_prep_change_car_btn);
    target.changeCarButton = (ImageButton) view;
    // The listener is attached to the view that was just stored as changeCarButton. It forwards
    // the click to the fragment and ignores the clicked view p0.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onChangeCar();
        }
      });
    // The container gets its own listener with the same target, so a tap on either the button or
    // the area around it opens the car selection. This matches the two ids listed in the
    // fragment's @OnClick annotation.
    view = finder.findById(source, R.id.race_prep_change_car_container);
    target.changeCarContainer = (FrameLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onChangeCar();
        }
      });
    view = finder.findById(source, R.id.race_prep_restricted_background);
    target.changeCarRestrictedBg = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_restricted_text);
    target.changeCarRestricted = (TextView) view;
    view = finder.findById(source, R.id.race_prep_vs);
    target.raceVs = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_message);
    target.messageView = (TextView) view;
    view = finder.findById(source, R.id.race_prep_player_avatar);
    target.playerAvatar = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_player_name);
    target.playerName = (StyledTextView) view;
    view = finder.findById(source, R.id.race_prep_player_level);
    target.playerLevel = (StyledTextView) view;
    view = finder.findById(source, R.id.race_prep_player_stats);
    target.playerStats = (StyledTextView) view;
    view = finder.findById(source, R.id.race_prep_player_respect);
    target.playerRespect = (StyledTextView) view;
    view = finder.findById(source, R.id.race_prep_player_car);
    target.playerCar = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_car_description_player);
    target.playerCarDescription = (CarDescriptionView) view;
    view = finder.findById(source, R.id.race_prep_enemy_avatar);
    target.enemyAvatar = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_enemy_name);
    target.enemyName = (StyledTextView) view;
    view = finder.findById(source, R.id.race_prep_enemy_level);
    target.enemyLevel = (StyledTextView) view;
    view = finder.findById(source, R.id.race_prep_enemy_stats);
    target.enemyStats = (StyledTextView) view;
    view = finder.findById(source, R.id.race_prep_enemy_respect);
    target.enemyRespect = (StyledTextView) view;
    view = finder.findById(source, R.id.race_prep_profile_btn);
    target.enemyProfile = (ImageButton) view;
    view = finder.findById(source, R.id.race_prep_enemy_car);
    target.enemyCar = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_car_description_enemy);
    target.enemyCarDescription = (CarDescriptionView) view;
    view = finder.findById(source, R.id.race_prep_cash);
    target.turfCash = (TextView) view;
    view = finder.findById(source, R.id.race_prep_cash_slash);
    target.turfCashSlash = (TextView) view;
    view = finder.findById(source, R.id.race_prep_cash_rate);
    target.turfCashRate = (TextView) view;
    view = finder.findById(source, R.id.race_prep_fuel_count);
    target.fuelCount = (TextView) view;
    // These two ids use the turf_owned prefix instead of race_prep, but they are looked up in the
    // same source, so that layout must contain them too.
    view = finder.findById(source, R.id.turf_owned_max_cash);
    target.maxCash = (TextView) view;
    view = finder.findById(source, R.id.turf_owned_max_cash_container);
    target.maxContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.race_prep_main_star_container);
    target.starMainContainer = view;
    view = finder.findById(source, R.id.race_prep_star_container);
    target.starContainer = view;
    view = finder.findById(source, R.id.race_prep_bronze_star);
    target.bronzeStar = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_silver_star);
    target.silverStar = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_gold_star);
    target.goldStar = (ImageView) view;
    view = finder.findById(source, R.id.race_prep_target_time);
    target.targetTimeView = (TextView) view;
    view = finder.findById(source, R.id.race_prep_best_time);
    target.bestTimeView = (TextView) view;
  }

  /**
   * Clears every injected field so the fragment no longer references views from a discarded
   * layout. The fragment keeps its listeners and non-view state; only the view references are
   * dropped.
   */
  public static void reset(ata.stingray.app.fragments.turf.RacePrepFragment target) {
    target.fragmentContainer = null;
    target.trackDisplay = null;
    target.raceButton = null;
    target.raceButtonLabel = null;
    target.fuelContainer = null;
    target.changeCarButton = null;
    target.changeCarContainer = null;
    target.changeCarRestrictedBg = null;
    target.changeCarRestricted = null;
    target.raceVs = null;
    target.messageView = null;
    target.playerAvatar = null;
    target.playerName = null;
    target.playerLevel = null;
    target.playerStats = null;
    target.playerRespect = null;
    target.playerCar = null;
    target.playerCarDescription = null;
    target.enemyAvatar = null;
    target.enemyName = null;
    target.enemyLevel = null;
    target.enemyStats = null;
    target.enemyRespect = null;
    target.enemyProfile = null;
    target.enemyCar = null;
    target.enemyCarDescription = null;
    target.turfCash = null;
    target.turfCashSlash = null;
    target.turfCashRate = null;
    target.fuelCount = null;
    target.maxCash = null;
    target.maxContainer = null;
    target.starMainContainer = null;
    target.starContainer = null;
    target.bronzeStar = null;
    target.silverStar = null;
    target.goldStar = null;
    target.targetTimeView = null;
    target.bestTimeView = null;
  }
}
