/*
 * Binds the three ImageView children of TutorialCircleTouchView by resource id and assigns them to
 * its fields, and reset sets those same fields back to null.
 */
package ata.stingray.core.race.v2;

import android.view.View;

import butterknife.Views;

public class TutorialCircleTouchView$$ViewInjector {
  public static void inject(final Views.Finder finder, final ata.stingray.core.race.v2.TutorialCircleTouchView target, Object source) {
    View view;
    // Each cast assumes the layout declares this id as an ImageView; any other widget type throws
    // a ClassCastException here.
    view = finder.findById(source, ata.stingray.R.id.tutorial_touch_circle_reaction);
    target.reaction = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.tutorial_touch_circle_radiation);
    target.radiation = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.tutorial_touch_circle);
    target.circle = (android.widget.ImageView) view;
  }

  public static void reset(ata.stingray.core.race.v2.TutorialCircleTouchView target) {
    target.reaction = null;
    target.radiation = null;
    target.circle = null;
  }
}
