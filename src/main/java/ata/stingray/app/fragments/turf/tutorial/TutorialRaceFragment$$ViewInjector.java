/*
 * Binds the tutorial race fragment's four extra views from a view source and clears them on reset.
 * In both directions the parent race fragment's injector runs first, so inherited views are
 * handled before the tutorial-specific ones.
 */
package ata.stingray.app.fragments.turf.tutorial;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class TutorialRaceFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.turf.tutorial.TutorialRaceFragment target, Object source) {
    // Each view is cast to its field's type, so a layout whose view has a different class fails
    // here with a ClassCastException.
    ata.stingray.app.fragments.turf.RaceFragment$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findById(source, R.id.race_tutorial_npc);
    target.tutorialNpc = (ata.stingray.widget.NPCView) view;
    view = finder.findById(source, R.id.race_tutorial_dim_overlay);
    target.dimOverlay = view;
    view = finder.findById(source, R.id.race_tutorial_drift_touch);
    target.driftTouchView = (ata.stingray.core.race.v2.TutorialDriftTouchView) view;
    view = finder.findById(source, R.id.race_tutorial_straight_touch);
    target.straightTouchView = (ata.stingray.core.race.v2.TutorialCircleTouchView) view;
  }

  public static void reset(ata.stingray.app.fragments.turf.tutorial.TutorialRaceFragment target) {
    ata.stingray.app.fragments.turf.RaceFragment$$ViewInjector.reset(target);
    target.tutorialNpc = null;
    target.dimOverlay = null;
    target.driftTouchView = null;
    target.straightTouchView = null;
  }
}
