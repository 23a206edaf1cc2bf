/*
 * Binds ProfileAchievementGridFragment's grid field to the GridView with id
 * profile_achievement_grid in the given source; reset sets that field back to null.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;
import android.widget.GridView;

import ata.stingray.R;

import butterknife.Views;

public class ProfileAchievementGridFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ProfileAchievementGridFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.profile_achievement_grid);
    target.grid = (GridView) view;
  }

  public static void reset(ProfileAchievementGridFragment target) {
    target.grid = null;
  }
}
