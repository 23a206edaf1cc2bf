/*
 * Binds the five child views of a CarStatBarView to its fields by resource id, and clears them
 * again. inject looks up each id in source through the finder and casts the result to the field's
 * type. reset sets every field back to null.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class CarStatBarView$$ViewInjector {
  /**
   * A found view of a different class fails the cast with a ClassCastException.
   */
  public static void inject(final Views.Finder finder, final CarStatBarView target, Object source) {
    View view;
    view = finder.findById(source, R.id.stat_bar_name);
    target.name = (TextView) view;
    view = finder.findById(source, R.id.stat_bar_value_label);
    target.valueLabel = (TextView) view;
    view = finder.findById(source, R.id.stat_bar_view);
    target.barView = (StackedBarView) view;
    view = finder.findById(source, R.id.stat_bar_delta);
    target.delta = (TextView) view;
    view = finder.findById(source, R.id.stat_bar_delta_icon);
    target.deltaIcon = (ImageView) view;
  }
  public static void reset(CarStatBarView target) {
    target.name = null;
    target.valueLabel = null;
    target.barView = null;
    target.delta = null;
    target.deltaIcon = null;
  }
}
