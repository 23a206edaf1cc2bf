/*
 * Binds the speed-up dialog's views. inject looks up each view by its resource id in the given
 * source, casts it to the field's declared type and stores it on the target, then hooks the
 * speed-up and close buttons to the target's onSpeedUp and onClose handlers. reset nulls the same
 * seven fields so the views are no longer held once the target drops its layout.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Views;

// Generated code from Butter Knife. Do not modify!
public class GarageUpgradePartSpeedUpDialogFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageUpgradePartSpeedUpDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_part_speed_up_preview_background);
    target.partBg = (ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_part_speed_up_preview);
    target.partIcon = (ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_part_speed_up_time_remaining);
    target.timeRemaining = (TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_part_speed_up_premium_cost);
    target.speedUpCost = (TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_part_speed_up_btn);
    // No cast here because the target field is a plain View, so any view type with this id can act
    // as the speed-up button.
    target.speedUpButton = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onSpeedUp();
        }
      });
    view = finder.findById(source, ata.stingray.R.id.dialog_close_btn);
    target.closeButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onClose();
        }
      });
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_part_speed_up_tutorial_arrow);
    target.tutorialArrow = (ImageView) view;
  }

  /**
   * Clears exactly the fields that inject sets; the click listeners stay attached to the views
   * themselves.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageUpgradePartSpeedUpDialogFragment target) {
    target.partBg = null;
    target.partIcon = null;
    target.timeRemaining = null;
    target.speedUpCost = null;
    target.speedUpButton = null;
    target.closeButton = null;
    target.tutorialArrow = null;
  }
}
