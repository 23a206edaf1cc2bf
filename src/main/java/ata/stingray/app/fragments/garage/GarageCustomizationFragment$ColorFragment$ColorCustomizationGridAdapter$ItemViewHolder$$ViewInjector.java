/*
 * Binds the two views of one color grid cell, the swatch image and the equipped label, for a
 * holder built in the adapter's getView, and clears them again; reset leaves the holder's own
 * equipped flag untouched.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class GarageCustomizationFragment$ColorFragment$ColorCustomizationGridAdapter$ItemViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.garage.GarageCustomizationFragment.ColorFragment.ColorCustomizationGridAdapter.ItemViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_customization_color);
    target.colorView = (ImageView) view;
    view = finder.findById(source, R.id.garage_customization_color_equipped);
    target.equippedView = (TextView) view;
  }

  public static void reset(ata.stingray.app.fragments.garage.GarageCustomizationFragment.ColorFragment.ColorCustomizationGridAdapter.ItemViewHolder target) {
    target.colorView = null;
    target.equippedView = null;
  }
}
