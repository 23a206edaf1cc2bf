/*
 * Binds the seven widgets that TurfsFragment marks for injection, using the resource ids from its
 * annotations, and clears them again. inject runs when the fragment's view is created, and reset
 * drops the references when they are no longer needed.
 */
package ata.stingray.app.fragments.turf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.widget.BossAvatarView;
import ata.stingray.widget.map.TurfsView;

import butterknife.Views;

public class TurfsFragment$$ViewInjector {
  /**
   * Looks up each id through the finder on the given source and casts the result straight to the
   * field's widget type, so a layout that puts another widget under one of these ids fails with a
   * ClassCastException.
   */
  public static void inject(Views.Finder finder, final TurfsFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.dashboard_refresh_btn);
    target.refreshTurfButton = (ImageButton) view;
    view = finder.findById(source, R.id.dashboard_collect_btn);
    target.collectTurfsButton = (ImageButton) view;
    view = finder.findById(source, R.id.dashboard_cities_btn);
    target.citiesButton = (ImageButton) view;
    view = finder.findById(source, R.id.gl_map_wrapper);
    target.mapWrapper = (FrameLayout) view;
    view = finder.findById(source, R.id.turf_view);
    target.turfsView = (TurfsView) view;
    view = finder.findById(source, R.id.turf_city_boss);
    target.bossAvatarView = (BossAvatarView) view;
    view = finder.findById(source, R.id.turf_unlock_view);
    target.unlockView = (ImageView) view;
  }

  /**
   * Sets every injected field back to null so the fragment stops holding the old view tree.
   */
  public static void reset(TurfsFragment target) {
    target.refreshTurfButton = null;
    target.collectTurfsButton = null;
    target.citiesButton = null;
    target.mapWrapper = null;
    target.turfsView = null;
    target.bossAvatarView = null;
    target.unlockView = null;
  }
}
