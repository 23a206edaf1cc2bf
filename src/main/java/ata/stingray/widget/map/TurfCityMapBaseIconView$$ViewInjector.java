/*
 * Binds the under-attack, take-over and icon ImageViews of a TurfCityMapBaseIconView to the views
 * with matching ids in the source, and clears them again in reset.
 */
package ata.stingray.widget.map;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class TurfCityMapBaseIconView$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.map.TurfCityMapBaseIconView target, Object source) {
    View view;
    view = finder.findById(source, R.id.turf_city_map_under_attack_animation);
    // Each cast fails with ClassCastException if the view with that id is not an ImageView.
    target.underAttackAnimationView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.view_turf_city_map_take_over_animation);
    target.takeOverAnimationView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.turf_city_map_icon);
    target.iconView = (android.widget.ImageView) view;
  }

  /**
   * Nulls the same three fields, so the target stops referencing the inflated views.
   */
  public static void reset(ata.stingray.widget.map.TurfCityMapBaseIconView target) {
    target.underAttackAnimationView = null;
    target.takeOverAnimationView = null;
    target.iconView = null;
  }
}
