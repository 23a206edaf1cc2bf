/*
 * Generated binder that looks up the car grid view by id from a given source, stores it in the
 * fragment's field, and clears it on reset.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.GridView;

import ata.stingray.R;

import butterknife.Views;

public class CarSelectGridFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final CarSelectGridFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.car_select_grid);
    target.grid = (GridView) view;
  }

  public static void reset(CarSelectGridFragment target) {
    target.grid = null;
  }
}
