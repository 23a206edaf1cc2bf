/*
 * Looks up each widget of a DealershipBuyCarFragment layout by resource id through the given
 * Finder and source, casts it to the type of the matching fragment field, and stores it there. It
 * also attaches click listeners to five buttons: cash, premium, free, left arrow and right arrow.
 * Each listener forwards the click to the matching fragment method. inject needs a source whose
 * view hierarchy already holds these ids. reset later nulls every field that inject assigned.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

// Generated code from Butter Knife. Do not modify!
public class DealershipBuyCarFragment$$ViewInjector {
  /**
   * All lookups share the single local view, so each listener is attached right after its own
   * lookup and before view is overwritten by the next one. Each cast must match the element type
   * in the layout, or a ClassCastException ends the binding partway, leaving only the earlier
   * fields set.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.DealershipBuyCarFragment target, Object source) {
    View view;
    // The two containers are stored as plain View, so no cast is applied to them.
    view = finder.findById(source, R.id.dealership_buycar_info_container);
    target.infoContainer = view;
    view = finder.findById(source, R.id.dealership_buycar_car_stats_container);
    target.carStatsContainer = view;
    view = finder.findById(source, R.id.car_stat_bar_vertical_power);
    target.horsepowerBar = (ata.stingray.widget.CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_vertical_braking);
    target.brakingDistanceBar = (ata.stingray.widget.CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_vertical_weight);
    target.weightBar = (ata.stingray.widget.CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_vertical_skidpad);
    target.skidpadBar = (ata.stingray.widget.CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_vertical_description);
    target.carDescription = (ata.stingray.widget.CarDescriptionView) view;
    view = finder.findById(source, R.id.dealership_buycar_crate);
    target.crateContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.dealership_buycar_crate_text);
    target.crateText = (android.widget.TextView) view;
    view = finder.findById(source, R.id.dealership_buycar_buttons_container);
    target.buttonsContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.dealership_buycar_cash_btn);
    target.buyCashButton = (android.widget.Button) view;
    // The anonymous listener captures the final target, so a click calls the fragment method on
    // that instance. The clicked view passed in as p0 is ignored.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.onBuyCarCash();
        }
      });
    // The premium button follows the same pattern as the cash button: the view is assigned first,
    // then its listener is attached.
    view = finder.findById(source, R.id.dealership_buycar_premium_btn);
    target.buyPremiumButton = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.onBuyCarPremium();
        }
      });
    view = finder.findById(source, R.id.dealership_car_cash_cost);
    target.buyCashCost = (android.widget.TextView) view;
    view = finder.findById(source, R.id.dealership_buycar_premium_cost);
    target.buyPremiumCost = (android.widget.TextView) view;
    view = finder.findById(source, R.id.dealership_buycar_buy_buttons);
    target.buyButtons = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.dealership_buycar_locked_hint);
    target.lockedHint = (android.widget.TextView) view;
    view = finder.findById(source, R.id.dealership_buycar_free);
    target.freeButtons = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.dealership_buycar_free_earned);
    target.freeEarned = (android.widget.TextView) view;
    view = finder.findById(source, R.id.dealership_buycar_free_choose);
    target.freeChoose = (android.widget.TextView) view;
    // The free button is the third of the five clickable views. Its click leads to onBuyCarFree.
    view = finder.findById(source, R.id.dealership_buycar_free_button);
    target.freeBuyButton = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.onBuyCarFree();
        }
      });
    view = finder.findById(source, R.id.dealership_buycar_alert);
    target.alert = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.dealership_buycar_alert_icon);
    target.alertIcon = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.dealership_buycar_alert_text);
    target.alertText = (android.widget.TextView) view;
    // The arrow buttons are stored as ImageButton, and their clicks call onChangeCarLeft and
    // onChangeCarRight.
    view = finder.findById(source, R.id.dealership_buycar_left_arrow_btn);
    target.leftBtn = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.onChangeCarLeft();
        }
      });
    view = finder.findById(source, R.id.dealership_buycar_right_arrow_btn);
    target.rightBtn = (android.widget.ImageButton) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.onChangeCarRight();
        }
      });
    view = finder.findById(source, R.id.dealership_buycar_locked_mask);
    target.lockView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.dealership_buycar_no_available_cars);
    target.noAvailableCarsText = (android.widget.TextView) view;
    view = finder.findById(source, R.id.dealership_buycar_free_banner);
    target.freeBanner = (android.widget.ImageView) view;
  }

  /**
   * Clears the same 28 fields that inject assigned, in the same order. The click listeners stay
   * attached to their views; only the fragment's references to the views are dropped.
   */
  public static void reset(ata.stingray.app.fragments.garage.DealershipBuyCarFragment target) {
    target.infoContainer = null;
    target.carStatsContainer = null;
    target.horsepowerBar = null;
    target.brakingDistanceBar = null;
    target.weightBar = null;
    target.skidpadBar = null;
    target.carDescription = null;
    target.crateContainer = null;
    target.crateText = null;
    target.buttonsContainer = null;
    target.buyCashButton = null;
    target.buyPremiumButton = null;
    target.buyCashCost = null;
    target.buyPremiumCost = null;
    target.buyButtons = null;
    target.lockedHint = null;
    target.freeButtons = null;
    target.freeEarned = null;
    target.freeChoose = null;
    target.freeBuyButton = null;
    target.alert = null;
    target.alertIcon = null;
    target.alertText = null;
    target.leftBtn = null;
    target.rightBtn = null;
    target.lockView = null;
    target.noAvailableCarsText = null;
    target.freeBanner = null;
  }
}
