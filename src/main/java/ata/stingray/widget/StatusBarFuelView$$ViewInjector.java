/*
 * Binds the five child views of a StatusBarFuelView by resource id, and clears them again. inject
 * looks up each id in the given source through the supplied finder and casts the result to the
 * field's type. reset nulls the same five fields, so those fields hold views only between an
 * inject call and a reset call.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class StatusBarFuelView$$ViewInjector {
  public static void inject(Views.Finder finder, final StatusBarFuelView target, Object source) {
    View view;
    // The cast throws a ClassCastException if the view found under this id is not the field's
    // type.
    view = finder.findById(source, R.id.status_bar_fuel_btn);
    target.fuelButton = (ImageButton) (view);
    view = finder.findById(source, R.id.status_bar_fuel_meter);
    target.fuelMeter = (SegmentedCircleIndicator) (view);
    view = finder.findById(source, R.id.status_bar_fuel_timer);
    target.fuelTimer = (ImageView) (view);
    view = finder.findById(source, R.id.status_bar_fuel_number);
    target.fuelNumber = (TextView) (view);
    view = finder.findById(source, R.id.status_bar_fuel_highlight);
    target.fuelHighlight = (ImageView) (view);
  }

  public static void reset(StatusBarFuelView target) {
    target.fuelButton = null;
    target.fuelMeter = null;
    target.fuelTimer = null;
    target.fuelNumber = null;
    target.fuelHighlight = null;
  }
}
