/*
 * Looks up the image, progress bar and collection badge of one achievement grid cell by id in the
 * given source and stores each in the matching ItemViewHolder field; reset nulls all three.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.widget.ProgressBar;

import butterknife.Views;

public class ProfileAchievementGridFragment$ProfileAchievementGridAdapter$ItemViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final ProfileAchievementGridFragment.ProfileAchievementGridAdapter.ItemViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.listitem_achievement_image);
    target.image = (ImageView) view;
    view = finder.findById(source, R.id.listitem_achievement_progress);
    // The progress view is cast to the app's own ProgressBar class, not Android's.
    target.progressBar = (ProgressBar) view;
    view = finder.findById(source, R.id.listitem_achievement_badge);
    target.collectionBadge = (ImageView) view;
  }

  public static void reset(ProfileAchievementGridFragment.ProfileAchievementGridAdapter.ItemViewHolder target) {
    target.image = null;
    target.progressBar = null;
    target.collectionBadge = null;
  }
}
