/*
 * Binds the buy-car dialog's name, thumbnail, two buttons and two cost labels onto the fragment's
 * fields, and sends button clicks to onBuyCarCash and onBuyCarPremium. reset nulls the same six
 * fields.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageOpenCrateBuyCarDialogFragment$$ViewInjector {
  /**
   * Each found view is cast to its field's type, so a layout id on a different widget class throws
   * ClassCastException here.
   */
  public static void inject(Views.Finder finder, final GarageOpenCrateBuyCarDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_car_name);
    target.carName = (TextView) view;
    view = finder.findById(source, R.id.garage_car_thumbnail);
    target.carThumbnail = (ImageView) view;
    view = finder.findById(source, R.id.dealership_buycar_cash_btn);
    target.buyCashButton = (Button) view;
    // The listener captures target, which is why the parameter is final. The clicked view argument
    // is ignored.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View v
        ) {
          target.onBuyCarCash();
        }
      });
    view = finder.findById(source, R.id.dealership_buycar_premium_btn);
    target.buyPremiumButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View v
        ) {
          target.onBuyCarPremium();
        }
      });
    target.buyCashCost = (TextView) finder.findById(source, R.id.dealership_car_cash_cost);
    view = finder.findById(source, R.id.dealership_buycar_premium_cost);
    target.buyPremiumCost = (TextView) view;
  }

  /**
   * Only the field references are cleared. The click listeners set in inject stay on the views.
   */
  public static void reset(GarageOpenCrateBuyCarDialogFragment target) {
    target.carName = null;
    target.carThumbnail = null;
    target.buyCashButton = null;
    target.buyPremiumButton = null;
    target.buyCashCost = null;
    target.buyPremiumCost = null;
  }
}
