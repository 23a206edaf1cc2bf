/*
 * Copies the fragment's garage surface view and base container out of the inflated layout into its
 * fields, and reset clears both fields back to null so the views can be released.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;

import butterknife.Views;

public class GarageBaseFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GarageBaseFragment target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.garage_surface_view);
    target.surfaceView = (ata.stingray.stargazer.StingSurfaceView) view;
    view = finder.findById(source, ata.stingray.R.id.garage_base_container);
    target.container = (android.widget.FrameLayout) view;
  }

  public static void reset(ata.stingray.app.fragments.garage.GarageBaseFragment target) {
    target.surfaceView = null;
    target.container = null;
  }
}
