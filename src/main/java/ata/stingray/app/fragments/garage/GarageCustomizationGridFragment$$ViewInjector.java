/*
 * Looks up the grid view by its id in the given source and stores it in the fragment's grid field
 * as a GridView, and reset clears that field to null.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class GarageCustomizationGridFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageCustomizationGridFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_customization_listings_grid);
    target.grid = (android.widget.GridView) view;
  }

  public static void reset(ata.stingray.app.fragments.garage.GarageCustomizationGridFragment target) {
    target.grid = null;
  }
}
