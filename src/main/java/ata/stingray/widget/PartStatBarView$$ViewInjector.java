/*
 * Binds PartStatBarView's name, value, max and unit labels and its StackedBarView to views found
 * by id under the source. Each is cast to its widget type. reset sets all five fields back to null
 * so the view stops referring to them.
 */
package ata.stingray.widget;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class PartStatBarView$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.PartStatBarView target, Object source) {
    View view;
    view = finder.findById(source, R.id.part_stat_bar_stat_name);
    target.statNameView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.part_stat_bar_value);
    target.statsValueView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.part_stat_bar_max);
    target.statsMaxView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.part_stat_bar_unit);
    target.statNameUnitView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.part_stat_bar_view);
    // The bar is cast to the app's StackedBarView, so the layout must use that class for this id.
    target.bar = (ata.stingray.widget.StackedBarView) view;
  }

  public static void reset(ata.stingray.widget.PartStatBarView target) {
    target.statNameView = null;
    target.statsValueView = null;
    target.statsMaxView = null;
    target.statNameUnitView = null;
    target.bar = null;
  }
}
