/*
 * Binds the race-result layout's views onto RaceResultFragment's fields and clears them again.
 * inject first runs the CrateRewardFragment injector so the inherited crate views are bound, then
 * looks up each id in source through the finder and casts it to the field's view type. reset
 * mirrors this order, clearing the parent's fields before its own.
 */
package ata.stingray.app.fragments.turf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.app.fragments.crates.CrateRewardFragment$$ViewInjector;

import butterknife.Views;

public class RaceResultFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.turf.RaceResultFragment target, Object source) {
    // Parent fields are bound first, so the inherited crate views are ready alongside these ones.
    CrateRewardFragment$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findById(source, R.id.race_result_score_container);
    target.scoreContainer = (ViewGroup) view;
    view = finder.findById(source, R.id.race_result_status);
    target.resultStatus = (TextView) view;
    view = finder.findById(source, R.id.race_result_time_difference);
    target.playerTime = (TextView) view;
    view = finder.findById(source, R.id.race_result_avatar);
    target.avatar = (ImageView) view;
    view = finder.findById(source, R.id.race_result_car);
    target.playerCar = (ImageView) view;
    view = finder.findById(source, R.id.race_result_bronze_star);
    target.bronzeStar = (ImageView) view;
    view = finder.findById(source, R.id.race_result_silver_star);
    target.silverStar = (ImageView) view;
    view = finder.findById(source, R.id.race_result_gold_star);
    target.goldStar = (ImageView) view;
  }

  public static void reset(ata.stingray.app.fragments.turf.RaceResultFragment target) {
    // Clearing the parent's fields as well means one reset call drops every view reference the
    // fragment holds.
    CrateRewardFragment$$ViewInjector.reset(target);

    target.scoreContainer = null;
    target.resultStatus = null;
    target.playerTime = null;
    target.avatar = null;
    target.playerCar = null;
    target.bronzeStar = null;
    target.silverStar = null;
    target.goldStar = null;
  }
}
