/*
 * Looks up the item's image, equipped marker and cost views by id in the given source and stores
 * them in the holder's fields, casting each to its widget type; reset sets all three back to null.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class GarageCustomizationGridFragment$GarageCustomizationGridAdapter$ItemViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageCustomizationGridFragment.GarageCustomizationGridAdapter.ItemViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_customization_image);
    target.image = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.garage_customization_equipped);
    target.equippedView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.garage_customization_cost);
    target.cost = (android.widget.TextView) view;
  }

  /**
   * Clearing the references lets the holder stop pointing at views it no longer uses.
   */
  public static void reset(ata.stingray.app.fragments.garage.GarageCustomizationGridFragment.GarageCustomizationGridAdapter.ItemViewHolder target) {
    target.image = null;
    target.equippedView = null;
    target.cost = null;
  }
}
