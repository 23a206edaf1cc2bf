/*
 * Fills the ten view fields of a BottomBarFragment from a view source and clears them again.
 * inject looks up each id through the finder and casts the result to the field's declared type.
 * reset sets the same ten fields back to null, so the two methods must name the same fields.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class BottomBarFragment$$ViewInjector {
  /**
   * Each cast is checked only at run time: if the layout's view with one of these ids has another
   * class, the cast throws ClassCastException and the fields after it stay unset.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.BottomBarFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.bottombar_turf_button);
    target.turfButton = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.bottombar_garage_button);
    target.garageButton = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.bottombar_garage_badge);
    target.garageBadge = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, R.id.bottombar_dealership_button);
    target.dealershipButton = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.bottombar_forums_button);
    target.forumsButton = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.bottombar_tutorial_container);
    target.tutorialContainer = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.bottombar_races_tutorial_arrow);
    target.raceTutorialArrow = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.bottombar_garage_tutorial_arrow);
    target.garageTutorialArrow = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.bottombar_dealership_tutorial_arrow);
    target.dealershipTutorialArrow = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.bottombar_forums_tutorial_arrow);
    target.forumsTutorialArrow = (android.widget.ImageView) view;
  }

  /**
   * Dropping every reference means these fields no longer keep the old view hierarchy reachable
   * from the fragment.
   */
  public static void reset(ata.stingray.app.fragments.common.BottomBarFragment target) {
    target.turfButton = null;
    target.garageButton = null;
    target.garageBadge = null;
    target.dealershipButton = null;
    target.forumsButton = null;
    target.tutorialContainer = null;
    target.raceTutorialArrow = null;
    target.garageTutorialArrow = null;
    target.dealershipTutorialArrow = null;
    target.forumsTutorialArrow = null;
  }
}
