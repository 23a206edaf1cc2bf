/*
 * Binds the two tutorial arrow ImageViews of TutorialProfileStatsFragment by resource id, and
 * reset clears them again. Both methods first call the ProfileStatsFragment injector, so the
 * inherited stat views are bound and cleared along with the subclass fields.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;
import android.widget.ImageView;

import ata.stingray.R;

import butterknife.Views;

public class TutorialProfileStatsFragment$$ViewInjector {
  public static void inject(Views.Finder finder, TutorialProfileStatsFragment target, Object source) {
    ProfileStatsFragment$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findById(source, R.id.profile_stats_accept_tutorial_arrow);
    target.acceptTutorialArrow = (ImageView) view;
    view = finder.findById(source, R.id.profile_stats_speed_up_tutorial_arrow);
    target.speedUpTutorialArrow = (ImageView) view;
  }

  public static void reset(TutorialProfileStatsFragment target) {
    ProfileStatsFragment$$ViewInjector.reset(target);
    target.acceptTutorialArrow = null;
    target.speedUpTutorialArrow = null;
  }
}
