/*
 * Binds the performance dialog's views into the fragment's fields and later clears them. inject
 * looks up each view by resource id through the supplied finder, casts it to the field's declared
 * type, stores it on the target, and wires the close button's click handler. reset sets each of
 * those same fields back to null. inject must run before the fragment reads any of these fields.
 * After reset, the fragment must not touch them until inject runs again.
 */
package ata.stingray.app.fragments.garage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.CarStatBarView;

import butterknife.Views;

/**
 * Holds only static methods and is never instantiated; all state it touches lives on the target
 * fragment.
 */
public class GaragePerformanceDialogFragment$$ViewInjector {
  /**
   * Each lookup reuses the single local view variable. The cast on the following line throws a
   * ClassCastException if the layout holds a different view type under that id. The source is the
   * object the finder resolves ids against; the fragment passes its inflated root view.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.garage.GaragePerformanceDialogFragment target, Object source) {
    View view;
    // Fields are filled in layout-section order: header and scroll body first, then the car stat
    // bars, driver stats, result arrow, performance figures, close button and overlay layer.
    view = finder.findById(source, R.id.garage_performance_header);
    target.header = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_scroll_view);
    target.scrollView = (ScrollView) view;
    view = finder.findById(source, R.id.garage_performance_body);
    target.body = (LinearLayout) view;
    view = finder.findById(source, R.id.garage_performance_car_stats_container);
    target.carStatsContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.car_stats_layout);
    target.carStatsLayout = (LinearLayout) view;
    view = finder.findById(source, R.id.car_stat_bar_power);
    target.horsepowerBar = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_braking);
    target.brakingDistanceBar = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_weight);
    target.weightBar = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_bar_skidpad);
    target.skidpadBar = (CarStatBarView) view;
    view = finder.findById(source, R.id.car_stat_description);
    target.carDescription = (CarDescriptionView) view;
    view = finder.findById(source, R.id.garage_performance_driver_stats_container);
    target.driverStatsContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.garage_performance_driver_steering_stat);
    target.driverSteeringStat = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_driver_shifting_stat);
    target.driverShiftingStat = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_driver_brake_stat);
    target.driverBrakeStat = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_driver_focus_stat);
    target.driverFocusStat = (TextView) view;
    // The four flash views are stored as plain View with no cast, so any view type under these ids
    // is accepted; the fragment only animates their alpha and visibility.
    view = finder.findById(source, R.id.garage_performance_driver_steering_flash);
    target.driverSteeringFlash = view;
    view = finder.findById(source, R.id.garage_performance_driver_shifting_flash);
    target.driverShiftingFlash = view;
    view = finder.findById(source, R.id.garage_performance_driver_brake_flash);
    target.driverBrakeFlash = view;
    view = finder.findById(source, R.id.garage_performance_driver_focus_flash);
    target.driverFocusFlash = view;
    view = finder.findById(source, R.id.garage_performance_result_arrow);
    target.resultArrow = (ImageView) view;
    view = finder.findById(source, R.id.garage_performance_stats_header);
    target.performanceStatsHeader = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_stats_container);
    target.performanceStatsContainer = (ViewGroup) view;
    view = finder.findById(source, R.id.garage_performance_zero_to_sixty_status);
    target.zeroToSixtyStatus = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_quarter_mile_status);
    target.quarterMileStatus = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_brake_distance_status);
    target.brakeDistanceStatus = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_zero_to_sixty_container);
    target.zeroToSixtyContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.garage_performance_quarter_mile_container);
    target.quarterMileContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.garage_performance_brake_distance_container);
    target.brakeDistanceContainer = (FrameLayout) view;
    view = finder.findById(source, R.id.garage_performance_zero_to_sixty_stat);
    target.zeroToSixtyStat = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_quarter_mile_stat);
    target.quarterMileStat = (TextView) view;
    view = finder.findById(source, R.id.garage_performance_brake_distance_stat);
    target.brakeDistanceStat = (TextView) view;
    // The close button is both stored and wired here. Its listener calls target.onClose, which
    // dismisses the dialog; this is the handler that the @OnClick annotation on onClose names.
    view = finder.findById(source, R.id.dialog_close_btn);
    target.closeButton = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View clickedView) {
          target.onClose();
        }
      });
    // The animation container is the layer the fragment adds its explosion image views to, so it
    // must be bound before playAnimatedStats runs.
    view = finder.findById(source, R.id.garage_performance_animation_container);
    target.animationLayer = (FrameLayout) view;
  }

  /**
   * Drops every reference that inject set, one per field in the same order, so the fragment stops
   * holding views from a discarded hierarchy. The click listener attached to the close button is
   * not detached here.
   */
  public static void reset(ata.stingray.app.fragments.garage.GaragePerformanceDialogFragment target) {
    target.header = null;
    target.scrollView = null;
    target.body = null;
    target.carStatsContainer = null;
    target.carStatsLayout = null;
    target.horsepowerBar = null;
    target.brakingDistanceBar = null;
    target.weightBar = null;
    target.skidpadBar = null;
    target.carDescription = null;
    target.driverStatsContainer = null;
    target.driverSteeringStat = null;
    target.driverShiftingStat = null;
    target.driverBrakeStat = null;
    target.driverFocusStat = null;
    target.driverSteeringFlash = null;
    target.driverShiftingFlash = null;
    target.driverBrakeFlash = null;
    target.driverFocusFlash = null;
    target.resultArrow = null;
    target.performanceStatsHeader = null;
    target.performanceStatsContainer = null;
    target.zeroToSixtyStatus = null;
    target.quarterMileStatus = null;
    target.brakeDistanceStatus = null;
    target.zeroToSixtyContainer = null;
    target.quarterMileContainer = null;
    target.brakeDistanceContainer = null;
    target.zeroToSixtyStat = null;
    target.quarterMileStat = null;
    target.brakeDistanceStat = null;
    target.closeButton = null;
    target.animationLayer = null;
  }
}
