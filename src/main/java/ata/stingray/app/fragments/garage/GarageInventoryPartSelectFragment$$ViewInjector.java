/*
 * Binds the six popup views of the part-select fragment to its fields and routes clicks on the
 * close and install buttons to its onClose and onInstall handlers; reset nulls the same six fields
 * that inject fills.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;

import butterknife.Views;

/**
 * Provides compile-time injection of views or resources by automatically
 * generating the necessary binding code.
 */
public class GarageInventoryPartSelectFragment$$ViewInjector {
  /**
   * Each view found under source is cast to its field's widget type, so an id that resolves to
   * another view class fails here with a ClassCastException.
   */
  public static void inject(final Views.Finder finder, final ata.stingray.app.fragments.garage.GarageInventoryPartSelectFragment target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_select_container);
    target.fragmentContainer = (android.view.ViewGroup) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_select_part_category);
    target.categoryView = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_upgrade_car_description);
    target.carDescription = (ata.stingray.widget.CarDescriptionView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_select_grid);
    target.partGrid = (android.widget.GridView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_select_close_btn);
    target.closeBtn = (android.widget.Button) view;
    // A click on the close button calls onClose, which pops the fragment back stack and so closes
    // the popup.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onClose();
        }
      });
    view = finder.findById(source, ata.stingray.R.id.garage_inventory_select_install_btn);
    target.installBtn = (android.widget.Button) view;
    // A click on the install button calls onInstall, which sends an equip or unequip request for
    // the grid's chosen item.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onInstall();
        }
      });
  }

  /**
   * Drops the fragment's references to every view that inject assigned.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageInventoryPartSelectFragment target) {
    target.fragmentContainer = null;
    target.categoryView = null;
    target.carDescription = null;
    target.partGrid = null;
    target.closeBtn = null;
    target.installBtn = null;
  }
}
