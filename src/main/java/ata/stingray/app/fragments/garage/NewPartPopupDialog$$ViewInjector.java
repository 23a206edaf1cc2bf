/*
 * Binds the views of the new-part popup layout to the fields of a NewPartPopupDialog and connects
 * its three buttons to the dialog's click handlers. inject looks up each id in source through the
 * finder, casts the result to the field's declared type and stores it on target. reset sets those
 * same fields back to null. inject must run before the dialog reads any of these fields, and every
 * field that inject assigns is cleared in reset.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.CarStatBarView;

import butterknife.Views;

/**
 * Has no state of its own. Both methods are static and act only on the target passed in.
 */
public class NewPartPopupDialog$$ViewInjector {
  /**
   * target is final so the anonymous click listeners created below can call back into it.
   * Views.inject in the dialog passes the dialog's root view as source.
   */
  public static void inject(Views.Finder finder, final NewPartPopupDialog target, Object source) {
    View view;
    // Each pair of lines reuses the single local view: look the id up, then cast it to the field's
    // type. If the layout holds a view of another class under that id, the cast throws
    // ClassCastException.
    view = finder.findById(source, R.id.new_part_popup_header_container);
    target.headerContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.new_part_popup_category);
    target.partCategory = (TextView) view;
    view = finder.findById(source, R.id.new_part_popup_part_name);
    target.partName = (TextView) view;
    view = finder.findById(source, R.id.new_part_popup_rarity);
    target.rarityView = (TextView) view;
    view = finder.findById(source, R.id.new_part_popup_circle_container);
    target.partContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.new_part_popup_circle_animate);
    target.circleAnimateView = (ImageView) view;
    view = finder.findById(source, R.id.new_part_popup_part_image);
    target.partImage = (ImageView) view;
    view = finder.findById(source, R.id.dialog_new_part_power_container);
    target.powerContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.dialog_new_part_power_background);
    target.powerBackground = (LinearLayout) view;
    view = finder.findById(source, R.id.dialog_new_part_power_value);
    target.powerView = (TextView) view;
    view = finder.findById(source, R.id.dialog_new_part_skidpad_container);
    target.skidpadContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.dialog_new_part_skidpad_background);
    target.skidpadBackground = (LinearLayout) view;
    view = finder.findById(source, R.id.dialog_new_part_skidpad_value);
    target.skidpadView = (TextView) view;
    view = finder.findById(source, R.id.dialog_new_part_weight_container);
    target.weightContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.dialog_new_part_weight_background);
    target.weightBackground = (LinearLayout) view;
    view = finder.findById(source, R.id.dialog_new_part_weight_value);
    target.weightView = (TextView) view;
    view = finder.findById(source, R.id.dialog_new_part_brake_container);
    target.brakeContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.dialog_new_part_brake_background);
    target.brakeBackground = (LinearLayout) view;
    view = finder.findById(source, R.id.dialog_new_part_brake_value);
    target.brakeView = (TextView) view;
    view = finder.findById(source, R.id.car_stats_layout);
    target.statsContainer = (LinearLayout) view;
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
    view = finder.findById(source, R.id.dialog_new_part_duplicate_details);
    target.duplicateContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.dialog_new_part_duplicate_performance);
    target.duplicatePerformance = (TextView) view;
    view = finder.findById(source, R.id.dialog_new_part_duplicate_warning);
    target.duplicateWarning = (TextView) view;
    view = finder.findById(source, R.id.new_part_popup_install_btn);
    target.installBtn = (Button) view;
    // The listener is attached through view while it still refers to the install button just cast.
    // Reassigning view before this call would wire a different widget.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View clicked
        ) {
          // The click goes straight to the dialog's handler, which picks the server call depending
          // on whether a duplicate part was found.
          target.onClickInstallButton();
        }
      });
    view = finder.findById(source, R.id.new_part_popup_keep_btn);
    target.keepBtn = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View clicked
        ) {
          target.onClickKeepButton();
        }
      });
    view = finder.findById(source, R.id.new_part_popup_sell_btn);
    target.sellBtn = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View clicked
        ) {
          target.onClickSellButton();
        }
      });
  }

  /**
   * Clears exactly the fields inject filled, in the same order. The click listeners stay attached
   * to the button views themselves.
   */
  public static void reset(NewPartPopupDialog target) {
    target.headerContainer = null;
    target.partCategory = null;
    target.partName = null;
    target.rarityView = null;
    target.partContainer = null;
    target.circleAnimateView = null;
    target.partImage = null;
    target.powerContainer = null;
    target.powerBackground = null;
    target.powerView = null;
    target.skidpadContainer = null;
    target.skidpadBackground = null;
    target.skidpadView = null;
    target.weightContainer = null;
    target.weightBackground = null;
    target.weightView = null;
    target.brakeContainer = null;
    target.brakeBackground = null;
    target.brakeView = null;
    target.statsContainer = null;
    target.horsepowerBar = null;
    target.brakingDistance = null;
    target.weightBar = null;
    target.skidpadBar = null;
    target.carDescription = null;
    target.duplicateContainer = null;
    target.duplicatePerformance = null;
    target.duplicateWarning = null;
    target.installBtn = null;
    target.keepBtn = null;
    target.sellBtn = null;
  }
}
