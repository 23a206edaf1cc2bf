/*
 * Binds CarDescriptionView's eight fields from the inflated layout: a name, PP and tier text plus
 * a container, for both the right-facing and the left-facing copy. The right-facing views use ids
 * without a side suffix, while the left-facing ones end in _left. reset sets all eight fields back
 * to null.
 */
package ata.stingray.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

/** ViewInjector for ata.stingray.widget.CarDescriptionView */
public class CarDescriptionView$$ViewInjector {
  public static void inject(Views.Finder finder, CarDescriptionView target, Object source) {
    View view;
    view = finder.findById(source, R.id.car_description_name);
    // Bound to the unsuffixed id, so any layout used must define car_description_name for the
    // right-facing name.
    target.nameRight = (TextView)view;
    view = finder.findById(source, R.id.car_description_name_right_container);
    target.rightContainer = (ViewGroup)view;
    view = finder.findById(source, R.id.car_description_pp);
    target.ppRight = (TextView)view;
    view = finder.findById(source, R.id.car_description_tier);
    target.tierRight = (TextView)view;
    view = finder.findById(source, R.id.car_description_name_left);
    target.nameLeft = (TextView)view;
    view = finder.findById(source, R.id.car_description_name_left_container);
    target.leftContainer = (ViewGroup)view;
    view = finder.findById(source, R.id.car_description_pp_left);
    target.ppLeft = (TextView)view;
    view = finder.findById(source, R.id.car_description_tier_left);
    target.tierLeft = (TextView)view;
  }

  public static void reset(CarDescriptionView target) {
    target.nameRight = null;
    target.rightContainer = null;
    target.ppRight = null;
    target.tierRight = null;
    target.nameLeft = null;
    target.leftContainer = null;
    target.ppLeft = null;
    target.tierLeft = null;
  }
}
