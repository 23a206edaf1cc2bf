/*
 * Binds ProfileStatsFragment's view fields to the widgets in its layout and clears them again.
 * inject looks up each widget by resource id through the given finder, searching in source, and
 * stores it into the matching field of target. reset sets the same fields back to null, so the
 * fragment keeps no references to widgets of a destroyed view. Both methods cover the same
 * twenty-three fields, so a field added to one must also be added to the other.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;

import butterknife.Views;

public class ProfileStatsFragment$$ViewInjector {
  /**
   * Each lookup is cast straight to the field's type, so a layout that uses a different widget
   * class for one of these ids fails here with a ClassCastException rather than later. source is
   * whatever object the finder knows how to search, such as the inflated root view that the
   * fragment passes in.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.profile.ProfileStatsFragment target, Object source) {
    View view;
    // Each field is filled by the same two steps, reusing the local view: find the widget by its
    // id, then cast and assign it. The order of the steps carries no meaning, because no lookup
    // depends on an earlier one.
    view = finder.findById(source, ata.stingray.R.id.profile_stats_container);
    target.fragmentContainer = (android.widget.FrameLayout) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_cost);
    target.costView = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_time);
    target.timeView = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_points_available);
    target.pointsView = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_accept_btn);
    target.acceptBtn = (android.widget.Button) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_avatar_display);
    target.avatarView = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_close_btn);
    target.closeBtn = (android.widget.Button) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_selection_bottom_bar);
    target.statsBottomBar = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.profile_driver_stats_bar_name);
    target.statsHeader = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_points_available_container);
    target.pointsContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_cost_container);
    target.costContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_stat_steering);
    target.steeringBox = (ata.stingray.widget.ProfileDriverStatsBarView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_stat_throttle);
    target.throttleBox = (ata.stingray.widget.ProfileDriverStatsBarView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_stat_brake);
    target.brakeBox = (ata.stingray.widget.ProfileDriverStatsBarView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_stat_focus);
    target.focusBox = (ata.stingray.widget.ProfileDriverStatsBarView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_training_bottom_bar);
    target.trainingBottomBar = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.profile_training_hint_text);
    target.trainingHint = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_training_wait_time_container);
    target.waitTimeContainer = (android.widget.FrameLayout) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_training_menu);
    target.trainingMenu = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_training_wait_btn);
    target.waitBtn = (android.widget.Button) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_training_wait_time);
    target.waitTime = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_training_pay_btn);
    target.payBtn = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.profile_stats_training_pay_text);
    target.payText = (android.widget.TextView) view;
  }

  /**
   * Nulls exactly the fields that inject sets; any read of these fields after reset and before the
   * next inject gets null.
   */
  public static void reset(ata.stingray.app.fragments.profile.ProfileStatsFragment target) {
    target.fragmentContainer = null;
    target.costView = null;
    target.timeView = null;
    target.pointsView = null;
    target.acceptBtn = null;
    target.avatarView = null;
    target.closeBtn = null;
    target.statsBottomBar = null;
    target.statsHeader = null;
    target.pointsContainer = null;
    target.costContainer = null;
    target.steeringBox = null;
    target.throttleBox = null;
    target.brakeBox = null;
    target.focusBox = null;
    target.trainingBottomBar = null;
    target.trainingHint = null;
    target.waitTimeContainer = null;
    target.trainingMenu = null;
    target.waitBtn = null;
    target.waitTime = null;
    target.payBtn = null;
    target.payText = null;
  }
}
