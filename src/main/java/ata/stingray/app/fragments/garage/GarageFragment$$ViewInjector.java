/*
 * Binds the view fields of a GarageFragment to views looked up by resource id in a source object
 * through a ButterKnife Views.Finder, and clears them again. inject fills twelve fields and reset
 * sets the same twelve to null. The fragment therefore reads these fields only between the two
 * calls.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.LinearLayout;

import ata.stingray.R;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.CarStatBarView;
import ata.stingray.widget.StyledTextView;

import butterknife.Views;

public class GarageFragment$$ViewInjector {
  /**
   * Each lookup reuses the single view local and is cast to the field's type. A layout whose id
   * belongs to a different widget class fails here with a ClassCastException.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.car_stat_bar_power);
    target.horsepowerBar = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_braking);
    target.brakingDistance = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_weight);
    target.weightBar = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_skidpad);
    target.skidpadBar = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_description);
    target.carDescription = (CarDescriptionView) view;
    // The two container fields are declared as plain View, so they are assigned without a cast.
    view = finder.findById(source, R.id.garage_car_stats_container);
    target.carStatsContainer = view;
    view = finder.findById(source, R.id.garage_buttons_container);
    target.garageButtonsContainer = view;
    view = finder.findById(source, R.id.garage_parts_summary_container);
    target.partSummary = (LinearLayout) view;
    view = finder.findById(source, R.id.garage_parts_summary_current_car);
    target.currentCarParts = (StyledTextView) view;
    view = finder.findById(source, R.id.garage_parts_summary_current_car_container);
    target.currentCarPartsContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.garage_parts_summary_other_cars);
    target.otherCarParts = (StyledTextView) view;
    view = finder.findById(source, R.id.garage_parts_summary_other_cars_container);
    target.otherCarPartsContainer = (LinearLayout) view;
  }

  /**
   * Nulls every field that inject assigns, so the fragment drops its references to the inflated
   * hierarchy. A field added to inject needs a matching line here.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageFragment target) {
    target.horsepowerBar = null;
    target.brakingDistance = null;
    target.weightBar = null;
    target.skidpadBar = null;
    target.carDescription = null;
    target.carStatsContainer = null;
    target.garageButtonsContainer = null;
    target.partSummary = null;
    target.currentCarParts = null;
    target.currentCarPartsContainer = null;
    target.otherCarParts = null;
    target.otherCarPartsContainer = null;
  }
}
