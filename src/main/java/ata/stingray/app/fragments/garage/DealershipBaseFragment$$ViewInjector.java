/*
 * Binds two views for the dealership fragment: inject finds each view by resource id in the source
 * through the finder and casts it into the target's field, and reset sets both fields back to
 * null.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.widget.FrameLayout;

import ata.stingray.R;
import ata.stingray.stargazer.StingSurfaceView;

import butterknife.Views;

public class DealershipBaseFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.DealershipBaseFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.dealership_surface_view);
    target.surfaceView = (StingSurfaceView) view;
    view = finder.findById(source, R.id.dealership_base_container);
    target.container = (FrameLayout) view;
  }

  /**
   * Drops both view references so the fragment no longer points at an old layout.
   */
  public static void reset(ata.stingray.app.fragments.garage.DealershipBaseFragment target) {
    target.surfaceView = null;
    target.container = null;
  }
}
