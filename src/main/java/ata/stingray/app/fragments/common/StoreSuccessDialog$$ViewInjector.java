/*
 * Binds StoreSuccessDialog's layout views to its fields. inject looks up each id in source through
 * the finder, casts the view to the field's declared type and stores it on target. It also wires
 * the continue button's click to target.onClickContinueButton. reset undoes the binding by nulling
 * the same nine fields, so the two methods must be kept in step whenever a field is added or
 * removed.
 */
package ata.stingray.app.fragments.common;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class StoreSuccessDialog$$ViewInjector {
  public static void inject(Views.Finder finder, final StoreSuccessDialog target, Object source) {
    View view;
    view = finder.findById(source, R.id.new_part_popup_header_container);
    target.headerContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.store_success_dialog_circle_animate);
    target.circleAnimateView = (ImageView) view;
    view = finder.findById(source, R.id.store_success_dialog_container);
    target.circleContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.store_success_dialog_image);
    target.itemImage = (ImageView) view;
    view = finder.findById(source, R.id.store_success_dialog_explosion);
    target.explosionImageView = (ImageView) view;
    view = finder.findById(source, R.id.store_success_dialog_earned);
    target.earnedView = (ImageView) view;
    view = finder.findById(source, R.id.store_success_value_container);
    target.valueContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.store_success_value);
    target.valueView = (TextView) view;
    view = finder.findById(source, R.id.store_success_dialog_continue_btn);
    // The listener is set on the same view that was just cast to Button, so a layout whose id maps
    // to another widget type throws ClassCastException before any listener is attached.
    target.continueBtn = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View view) {
          target.onClickContinueButton();
        }
      });
  }

  public static void reset(StoreSuccessDialog target) {
    target.headerContainer = null;
    target.circleAnimateView = null;
    target.circleContainer = null;
    target.itemImage = null;
    target.explosionImageView = null;
    target.earnedView = null;
    target.valueContainer = null;
    target.valueView = null;
    target.continueBtn = null;
  }
}
