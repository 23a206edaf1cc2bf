/*
 * Binds the upgrade-part popup's layout views to the fragment's fields by resource id, wires its
 * two buttons, and clears those fields again on reset. inject looks up each view through the given
 * finder on the source object, casts it to the field's declared widget type and stores it on the
 * target. The build and close buttons also get click listeners that call back into the fragment.
 * Once reset has run, every field inject filled is null, so any later dereference of those fields
 * in the fragment would throw a NullPointerException.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageUpgradePartPopupFragment$$ViewInjector
{
  /**
   * Must run after the popup layout is inflated, because each lookup expects its id to be present
   * in source. A cast throws ClassCastException if the layout uses a different widget type for an
   * id. The single local view is reused for every lookup, so each listener is attached right after
   * its own lookup, before view is reassigned.
   */
  public static void inject(Views.Finder finder, final GarageUpgradePartPopupFragment target, Object source)
  {
    View view;
    view = finder.findById(source, R.id.garage_update_part_detail_container);
    target.fragmentContainer = ((LinearLayout)view);
    view = finder.findById(source, R.id.garage_update_part_detail_part_name);
    target.partName = ((TextView)view);
    view = finder.findById(source, R.id.garage_update_part_detail_part_model);
    target.partModel = ((TextView)view);
    view = finder.findById(source, R.id.garage_update_part_detail_car);
    target.carModel = ((TextView)view);
    view = finder.findById(source, R.id.garage_update_part_detail_preview);
    target.previewView = ((ImageView)view);
    view = finder.findById(source, R.id.garage_update_part_detail_preview_background);
    target.previewBackgroundView = ((ImageView)view);
    view = finder.findById(source, R.id.garage_update_part_detail_checkmark);
    target.readyCheckmark = ((ImageView)view);
    view = finder.findById(source, R.id.garage_update_part_detail_power_container);
    target.powerView = ((ViewGroup)view);
    view = finder.findById(source, R.id.garage_update_part_detail_weight_container);
    target.weightView = ((ViewGroup)view);
    view = finder.findById(source, R.id.garage_update_part_detail_braking_container);
    target.brakingView = ((ViewGroup)view);
    view = finder.findById(source, R.id.garage_update_part_detail_skidpad_container);
    target.skidpadView = ((ViewGroup)view);
    view = finder.findById(source, R.id.garage_update_part_detail_power);
    target.horsepowerTextView = ((TextView)view);
    view = finder.findById(source, R.id.garage_update_part_detail_weight);
    target.weightTextView = ((TextView)view);
    view = finder.findById(source, R.id.garage_update_part_detail_braking);
    target.brakingTextView = ((TextView)view);
    view = finder.findById(source, R.id.garage_update_part_detail_skidpad);
    target.skidpadTextView = ((TextView)view);
    view = finder.findById(source, R.id.garage_upgrade_part_detail_collect);
    target.hintView = ((TextView)view);
    view = finder.findById(source, R.id.garage_upgrade_part_detail_grid);
    target.piecesGrid = ((GridView)view);
    view = finder.findById(source, R.id.garage_upgrade_part_detail_cost_label);
    target.buildCostLabel = ((TextView)view);
    view = finder.findById(source, R.id.garage_upgrade_part_detail_cost);
    target.buildCost = ((TextView)view);
    view = finder.findById(source, R.id.garage_upgrade_part_detail_previously_built);
    target.previouslyBuiltView = ((TextView)view);
    view = finder.findById(source, R.id.garage_upgrade_part_detail_build_btn);
    // The listener captures the final target parameter rather than the field, so a click still
    // reaches the same fragment's onBuildPart even after reset has nulled buildBtn.
    target.buildBtn = ((Button)view);
    view.setOnClickListener(
      new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          target.onBuildPart();
        }
      });
    // The close button uses the shared dialog id rather than a garage-specific one; its click
    // calls onClose on the fragment.
    view = finder.findById(source, R.id.dialog_close_btn);
    target.closeBtn = ((Button)view);
    view.setOnClickListener(
      new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          target.onClose();
        }
      });
    view = finder.findById(source, R.id.garage_upgrade_part_tutorial_arrow);
    target.tutorialArrow = ((ImageView)view);
  }

  /**
   * Nulls exactly the 23 fields that inject assigns, so the fragment keeps no view references. The
   * click listeners set in inject are not removed here; they stay attached to the views
   * themselves.
   */
  public static void reset(GarageUpgradePartPopupFragment target)
  {
    target.fragmentContainer = null;
    target.partName = null;
    target.partModel = null;
    target.carModel = null;
    target.previewView = null;
    target.previewBackgroundView = null;
    target.readyCheckmark = null;
    target.powerView = null;
    target.weightView = null;
    target.brakingView = null;
    target.skidpadView = null;
    target.horsepowerTextView = null;
    target.weightTextView = null;
    target.brakingTextView = null;
    target.skidpadTextView = null;
    target.hintView = null;
    target.piecesGrid = null;
    target.buildCostLabel = null;
    target.buildCost = null;
    target.previouslyBuiltView = null;
    target.buildBtn = null;
    target.closeBtn = null;
    target.tutorialArrow = null;
  }
}
