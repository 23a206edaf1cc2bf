/*
 * Binds the stats fragment's container and four stat bars onto its fields, casting each bar to
 * CarStatBarView. reset nulls all five references.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;

import ata.stingray.R;
import ata.stingray.widget.CarStatBarView;

import butterknife.Views;

public class GarageUpgradeCarStatsFragment$$ViewInjector {
  public static void inject(Views.Finder finder, GarageUpgradeCarStatsFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_upgrade_car_stats_container);
    // The container stays a plain View, so no cast is needed.
    target.container = view;
    target.horsepowerBar = (CarStatBarView) finder.findById(source, R.id.car_stat_bar_power);
    view = finder.findById(source, R.id.car_stat_bar_braking_distance);
    target.brakingDistanceBar = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_weight);
    target.weightBar = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_skidpad);
    target.skidpadBar = (CarStatBarView) view;
  }

  public static void reset(GarageUpgradeCarStatsFragment target) {
    target.container = null;
    target.horsepowerBar = null;
    target.brakingDistanceBar = null;
    target.weightBar = null;
    target.skidpadBar = null;
  }
}
