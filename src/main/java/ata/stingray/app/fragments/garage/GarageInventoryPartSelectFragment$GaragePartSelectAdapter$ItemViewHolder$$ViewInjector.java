/*
 * Fills one grid cell's holder with the fifteen views of an inventory item layout, so the adapter
 * can rebind a reused cell by reading the holder from its tag instead of looking each view up
 * again. The holder's constructor calls inject with the inflated cell as source, and reset nulls
 * the same fifteen fields.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;

import butterknife.Views;

/**
 * Provides compile-time injection of views or resources by automatically
 * generating the necessary binding code.
 */
public class GarageInventoryPartSelectFragment$GaragePartSelectAdapter$ItemViewHolder$$ViewInjector {
  /**
   * Lookups follow the layout ids one by one, and each result except the first two is cast to the
   * field's widget class, so a layout whose id points to a different view type fails with a
   * ClassCastException when the holder is built.
   */
  public static void inject(final Views.Finder finder, final ata.stingray.app.fragments.garage.GarageInventoryPartSelectFragment.GaragePartSelectAdapter.ItemViewHolder target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_container);
    // container and selectedView are kept as plain View because the holder only sets their
    // selected state, click listener and visibility, none of which needs a subclass.
    target.container = view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_container_selected);
    target.selectedView = view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_subcategory);
    target.subCategory = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_image);
    target.partImage = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_image_bg);
    target.partImageBg = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_rarity_badge);
    target.rarityBadge = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_rarity_text);
    target.rarityText = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_tier);
    target.tier = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_stat1_container);
    // Each stat row's container is bound apart from its label and value, so ensureStats can hide a
    // whole row when the part has fewer than two stats to show.
    target.stat1Container = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_stat_1_label);
    target.stat1Label = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_stat_1);
    target.stat1 = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_stat2_container);
    target.stat2Container = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_stat_2_label);
    target.stat2Label = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_stat_2);
    target.stat2 = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_item_equipped_badge);
    target.equippedView = (android.widget.ImageView) view;
  }

  /**
   * Clears all fifteen fields that inject filled, leaving the holder with no view references.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageInventoryPartSelectFragment.GaragePartSelectAdapter.ItemViewHolder target) {
    target.container = null;
    target.selectedView = null;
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
    target.equippedView = null;
  }
}
