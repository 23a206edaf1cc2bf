/*
 * Binds the drift tutorial's background, circle and two arrow views by resource id, casting the
 * circle to TutorialCircleTouchView and the others to ImageView; reset sets all four fields back
 * to null.
 */
package ata.stingray.core.race.v2;

import android.view.View;

import butterknife.Views;

public class TutorialDriftTouchView$$ViewInjector {
  public static void inject(final Views.Finder finder, final ata.stingray.core.race.v2.TutorialDriftTouchView target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.tutorial_drift_touch_bg);
    target.arrowBackground = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.tutorial_drift_touch_circle);
    // This cast needs the layout to declare this id with the TutorialCircleTouchView class, or a
    // ClassCastException is thrown.
    target.circleView = (ata.stingray.core.race.v2.TutorialCircleTouchView) view;
    view = finder.findById(source, ata.stingray.R.id.tutorial_drift_touch_left_arrow);
    target.leftArrow = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.tutorial_drift_touch_right_arrow);
    target.rightArrow = (android.widget.ImageView) view;
  }

  public static void reset(ata.stingray.core.race.v2.TutorialDriftTouchView target) {
    target.arrowBackground = null;
    target.circleView = null;
    target.leftArrow = null;
    target.rightArrow = null;
  }
}
