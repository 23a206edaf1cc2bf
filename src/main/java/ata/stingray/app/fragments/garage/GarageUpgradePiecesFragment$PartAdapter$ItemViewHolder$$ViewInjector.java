/*
 * Fills every view field of a part row holder from the row's root by id, and clears all of them in
 * reset. The fragment's adapter calls inject once, when the holder is built for a newly inflated
 * row. After that, each bind of that row works only through these cached references. Most results
 * are cast to TextView, ImageView or ViewGroup. The ready marker and the two stat containers stay
 * plain View because the holder only toggles their visibility.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageUpgradePiecesFragment$PartAdapter$ItemViewHolder$$ViewInjector {
  /**
   * Every lookup searches under source, so ids must exist in the row layout; a cast fails at once
   * if a layout view has a different type.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageUpgradePiecesFragment.PartAdapter.ItemViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_upgrade_part_container);
    target.container = (ViewGroup) view;
    view = finder.findById(source, R.id.garage_upgrade_part_name);
    target.partName = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_piece_count);
    target.pieceCount = (TextView) view;
    // Kept uncast: the holder only shows or hides it.
    view = finder.findById(source, R.id.garage_upgrade_part_ready);
    target.readyView = view;
    view = finder.findById(source, R.id.garage_upgrade_part_building_time);
    target.buildingTime = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_part_speed_up_button);
    target.speedUpButton = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_part_piece_image);
    target.partImage = (ImageView) view;
    view = finder.findById(source, R.id.garage_upgrade_part_piece_image_bg);
    target.partImageBg = (ImageView) view;
    // The stat containers are shown or hidden as a whole by the holder, while their label and
    // value children get text.
    view = finder.findById(source, R.id.garage_upgrade_part_stat1_container);
    target.stat1Container = view;
    view = finder.findById(source, R.id.garage_upgrade_part_stat_1_label);
    target.stat1Label = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_part_stat_1);
    target.stat1 = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_part_stat2_container);
    target.stat2Container = view;
    view = finder.findById(source, R.id.garage_upgrade_part_stat_2_label);
    target.stat2Label = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_part_stat_2);
    target.stat2 = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_part_click);
    target.clickDetails = (TextView) view;
    view = finder.findById(source, R.id.garage_upgrade_piece_tutorial_arrow);
    target.tutorialArrow = (ImageView) view;
  }

  /**
   * Nulls all sixteen fields set in inject, so a holder kept after its row is gone holds no views.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageUpgradePiecesFragment.PartAdapter.ItemViewHolder target) {
    target.container = null;
    target.partName = null;
    target.pieceCount = null;
    target.readyView = null;
    target.buildingTime = null;
    target.speedUpButton = null;
    target.partImage = null;
    target.partImageBg = null;
    target.stat1Container = null;
    target.stat1Label = null;
    target.stat1 = null;
    target.stat2Container = null;
    target.stat2Label = null;
    target.stat2 = null;
    target.clickDetails = null;
    target.tutorialArrow = null;
  }
}
