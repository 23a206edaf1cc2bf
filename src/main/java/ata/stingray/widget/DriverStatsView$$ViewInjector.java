/*
 * Binds the child views of an inflated driver stats layout into the fields of a DriverStatsView,
 * and clears those fields again. inject looks up each id through the given finder on the source
 * object and casts the result to the field's declared type. reset nulls the same seventeen fields
 * that inject sets. inject only works after the layout holding these ids has been inflated into
 * the source.
 */
package ata.stingray.widget;

import android.view.View;

import butterknife.Views;

public class DriverStatsView$$ViewInjector {
  /**
   * Each lookup is followed by an unchecked cast, so a layout whose view under one of these ids
   * has a different class fails here with a ClassCastException rather than later. The lookups do
   * not depend on each other, so their order does not matter. The view type on each line must
   * match the type of the annotated field in DriverStatsView.
   */
  public static void inject(Views.Finder finder, final ata.stingray.widget.DriverStatsView target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_title);
    target.titleView = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_stats_container);
    target.statsContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_steering);
    target.steeringView = (ata.stingray.widget.DriverStatBarView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_throttle);
    target.throttleView = (ata.stingray.widget.DriverStatBarView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_brake);
    target.brakeView = (ata.stingray.widget.DriverStatBarView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_focus);
    target.focusView = (ata.stingray.widget.DriverStatBarView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_style);
    target.styleView = (ata.stingray.widget.DriverStatBarView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_max_container);
    target.maxContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_steering_max);
    target.steeringMax = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_throttle_max);
    target.throttleMax = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_brake_max);
    target.brakeMax = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_focus_max);
    target.focusMax = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_style_max);
    target.styleMax = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_markers_container);
    target.markerContainer = (android.widget.FrameLayout) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_max_text);
    target.maxView = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_mid_text);
    target.midView = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.driver_stats_view_min_text);
    target.minView = (android.widget.TextView) view;
  }

  /**
   * After this runs, the target holds no references to its child views, and any DriverStatsView
   * method that touches a bar or label would throw a NullPointerException until inject runs again.
   */
  public static void reset(ata.stingray.widget.DriverStatsView target) {
    target.titleView = null;
    target.statsContainer = null;
    target.steeringView = null;
    target.throttleView = null;
    target.brakeView = null;
    target.focusView = null;
    target.styleView = null;
    target.maxContainer = null;
    target.steeringMax = null;
    target.throttleMax = null;
    target.brakeMax = null;
    target.focusMax = null;
    target.styleMax = null;
    target.markerContainer = null;
    target.maxView = null;
    target.midView = null;
    target.minView = null;
  }
}
