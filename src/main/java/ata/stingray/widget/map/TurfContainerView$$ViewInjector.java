/*
 * Binds the city map icon and the tutorial arrow from the inflated layout into a
 * TurfContainerView's fields by id, casting each view to its field type. reset clears both fields
 * back to null. TurfContainerView.setUp reaches inject through Views.inject(this).
 */
package ata.stingray.widget.map;

import android.view.View;
import android.widget.ImageView;

import ata.stingray.R;

import butterknife.Views;

// Generated code from Butter Knife. Do not modify!
public class TurfContainerView$$ViewInjector {
  public static void inject(Views.Finder finder, final TurfContainerView target, Object source) {
    View view;
    view = finder.findById(source, R.id.turf_container_city_map_button);
    target.turfCityMapBaseIconView = (TurfCityMapBaseIconView) view;
    view = finder.findById(source, R.id.turf_container_arrow);
    target.tutorialArrow = (ImageView) view;
  }

  public static void reset(TurfContainerView target) {
    target.turfCityMapBaseIconView = null;
    target.tutorialArrow = null;
  }
}
