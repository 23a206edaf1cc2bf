/*
 * Fills each view field of one inventory item row holder from source by resource id, and reset
 * sets each of those thirteen fields back to null. The fields cover the row container, the
 * subcategory and tier labels, the part image and its background, the rarity badge and text, and
 * two stat slots. Each stat slot is made of a container, a label and a value.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageInventoryFragment$GarageInventoryAdapter$ItemViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageInventoryFragment.GarageInventoryAdapter.ItemViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_inventory_item_container);
      // The container is kept as a plain View with no cast, since the holder only sets its click
      // listener and selected state.
      target.container = view;
    view = finder.findById(source, R.id.garage_inventory_item_subcategory);
      target.subCategory = (TextView) view;
    view = finder.findById(source, R.id.garage_inventory_item_image);
      target.partImage = (ImageView) view;
    view = finder.findById(source, R.id.garage_inventory_item_image_bg);
      target.partImageBg = (ImageView) view;
    view = finder.findById(source, R.id.garage_inventory_item_rarity_badge);
      target.rarityBadge = (ImageView) view;
    view = finder.findById(source, R.id.garage_inventory_item_rarity_text);
      target.rarityText = (TextView) view;
    view = finder.findById(source, R.id.garage_inventory_item_tier);
      target.tier = (TextView) view;
    // Each stat slot has its own container so the whole slot can be hidden when a row shows fewer
    // than two stats.
    view = finder.findById(source, R.id.garage_inventory_item_stat1_container);
      target.stat1Container = (LinearLayout) view;
    view = finder.findById(source, R.id.garage_inventory_item_stat_1_label);
      target.stat1Label = (TextView) view;
    view = finder.findById(source, R.id.garage_inventory_item_stat_1);
      target.stat1 = (TextView) view;
    view = finder.findById(source, R.id.garage_inventory_item_stat2_container);
      target.stat2Container = (LinearLayout) view;
    view = finder.findById(source, R.id.garage_inventory_item_stat_2_label);
      target.stat2Label = (TextView) view;
    view = finder.findById(source, R.id.garage_inventory_item_stat_2);
      target.stat2 = (TextView) view;
  }

  public static void reset(ata.stingray.app.fragments.garage.GarageInventoryFragment.GarageInventoryAdapter.ItemViewHolder target) {
    target.container = null;
    target.subCategory = null;
    target.partImage = null;
    target.partImageBg = null;
    target.rarityBadge = null;
    target.rarityText = null;
    target.tier = null;
    target.stat1Container = null;
    target.stat1Label = null;
    target.stat1 = null;
    target.stat2Container = null;
    target.stat2Label = null;
    target.stat2 = null;
  }
}
