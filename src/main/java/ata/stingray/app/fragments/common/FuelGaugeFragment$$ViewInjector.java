/*
 * Binds the fuel gauge layout's views into a FuelGaugeFragment. Each id is looked up in the
 * source, cast to its widget type and stored in the matching field, fourteen fields in all. The
 * close and cancel buttons both call onCloseClicked, and the fill button calls onFillClicked.
 * reset nulls the same fourteen fields. Views.inject in the fragment's onViewCreated leads here,
 * so the fields are usable only after that call.
 */
package ata.stingray.app.fragments.common;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.SegmentedCircleIndicator;

import butterknife.Views;

public class FuelGaugeFragment$$ViewInjector
{
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.FuelGaugeFragment target, Object source)
  {
    View view;
    // Every lookup reuses the single view variable, and each cast throws ClassCastException if the
    // layout holds a different widget type at that id.
    view = finder.findById(source, R.id.fuel_gauge_container);
    target.fragmentContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.fuel_gauge_return_time);
    target.timerTime = (TextView) view;
    view = finder.findById(source, R.id.fuel_gauge_return_time_description);
    target.timerDescription = (TextView) view;
    view = finder.findById(source, R.id.fuel_gauge_meter_container);
    target.fuelContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.fuel_gauge_fuel_timer);
    target.fuelTimer = (ImageView) view;
    view = finder.findById(source, R.id.fuel_gauge_fuel_meter);
    target.fuelMeter = (SegmentedCircleIndicator) view;
    view = finder.findById(source, R.id.fuel_gauge_fuel_explosion);
    target.explosionImageView = (ImageView) view;
    view = finder.findById(source, R.id.fuel_gauge_fuel_count);
    target.fuelCount = (TextView) view;
    view = finder.findById(source, R.id.fuel_gauge_description);
    target.fuelDescription = (TextView) view;
    view = finder.findById(source, R.id.fuel_gauge_premium_cost_container);
    target.premiumContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.fuel_gauge_premium_cost);
    target.premiumCost = (TextView) view;
    view = finder.findById(source, R.id.fuel_gauge_return_btn_container);
    target.premiumBtnsContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.fuel_gauge_close_btn);
    target.closeBtn = (Button) view;
    // The close listener is attached to the view just stored, before the next lookup replaces the
    // view variable.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        )
        {
          target.onCloseClicked();
        }
      }
    );
    view = finder.findById(source, R.id.fuel_gauge_fill_btn);
    target.fillBtn = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        )
        {
          target.onFillClicked();
        }
      }
    );
    // The cancel button is looked up only to wire its click; no field keeps it, which is why reset
    // has no line for it.
    view = finder.findById(source, R.id.fuel_gauge_cancel_btn);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        )
        {
          target.onCloseClicked();
        }
      }
    );
  }

  /**
   * Clears only the stored fields; the click listeners set in inject remain on the views
   * themselves.
   */
  public static void reset(ata.stingray.app.fragments.common.FuelGaugeFragment target)
  {
    target.fragmentContainer = null;
    target.timerTime = null;
    target.timerDescription = null;
    target.fuelContainer = null;
    target.fuelTimer = null;
    target.fuelMeter = null;
    target.explosionImageView = null;
    target.fuelCount = null;
    target.fuelDescription = null;
    target.premiumContainer = null;
    target.premiumCost = null;
    target.premiumBtnsContainer = null;
    target.closeBtn = null;
    target.fillBtn = null;
  }
}
