/*
 * Connects a GarageInventoryFragment to its layout: inject looks up the grid and container by
 * resource id, casts them into the fragment's fields, and routes taps on the dyno test button to
 * target.onDynoTest(). reset nulls those two view fields once the views go away.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import ata.stingray.R;

import butterknife.Views;

public class GarageInventoryFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageInventoryFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.garage_inventory_grid);
      target.gridView = (GridView) view;
    view = finder.findById(source, R.id.garage_inventory_container);
      target.container = (LinearLayout) view;
    view = finder.findById(source, R.id.garage_inventory_dyno_test_btn);
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override public void onClick(View p0) {
            target.onDynoTest();
          }
        });
  }

  public static void reset(ata.stingray.app.fragments.garage.GarageInventoryFragment target) {
    target.gridView = null;
    target.container = null;
  }
}
