/*
 * Binds the achievements fragment's view fields to views in an inflated layout and clears them
 * again. inject looks up each view by its resource id through the supplied finder and writes it
 * into the matching package-private field on the fragment, casting it to that field's declared
 * type. reset sets every one of those fields back to null, so the fragment keeps no references to
 * views it no longer shows.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class ProfileAchievementsFragment$$ViewInjector {
  /**
   * Reached when the fragment's onViewCreated calls Views.inject(this, view), so source is the
   * fragment's freshly inflated root view. Each lookup is one find-then-assign pair, and the order
   * of the pairs carries no meaning. The cast throws ClassCastException if the layout declares a
   * different view class under that id.
   */
  public static void inject(final Views.Finder finder, final ata.stingray.app.fragments.profile.ProfileAchievementsFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.profile_achievement_pager);
    target.viewPager = (android.support.v4.view.ViewPager) view;
    view = finder.findById(source, R.id.profile_achievement_view_indicator);
    target.pageIndicator = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.profile_achievement_header);
    target.achievementHeader = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.profile_achievement_header_none);
    // The none, available, unlocked, complete and collect fields are declared as plain View, so
    // these assignments need no cast; the fragment only toggles their visibility.
    target.achievementHeaderNone = view;
    view = finder.findById(source, R.id.profile_achievement_header_locked);
    target.achievementHeaderLocked = (android.widget.TextView) view;
    view = finder.findById(source, R.id.profile_achievement_header_available);
    target.achievementHeaderAvailable = view;
    view = finder.findById(source, R.id.profile_achievement_header_unlocked);
    target.achievementHeaderUnlocked = view;
    view = finder.findById(source, R.id.profile_achievement_header_complete);
    target.achievementHeaderComplete = view;
    view = finder.findById(source, R.id.profile_achievement_header_collect);
    target.achievementHeaderCollect = view;
    view = finder.findById(source, R.id.profile_achievement_header_image);
    target.achievementHeaderImage = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.profile_achievement_header_title);
    target.achievementHeaderTitle = (android.widget.TextView) view;
    view = finder.findById(source, R.id.profile_achievement_header_description);
    target.achievementHeaderDescription = (android.widget.TextView) view;
    view = finder.findById(source, R.id.profile_achievement_header_progress);
    // Cast to the app's own ProgressBar widget rather than the platform one, because the fragment
    // calls setShowText on it.
    target.achievementHeaderProgress = (ata.stingray.widget.ProgressBar) view;
    view = finder.findById(source, R.id.profile_achievement_header_collect_crate);
    target.achievementHeaderCollectCrate = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.profile_achievement_header_collect_button);
    target.achievementHeaderCollectButton = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.profile_achievement_header_unlocked_crate);
    target.achievementHeaderUnlockedCrate = (android.widget.ImageView) view;
  }

  /**
   * Nulls the same sixteen fields that inject sets, so the fragment holds no references to views
   * from a destroyed layout.
   */
  public static void reset(ata.stingray.app.fragments.profile.ProfileAchievementsFragment target) {
    target.viewPager = null;
    target.pageIndicator = null;
    target.achievementHeader = null;
    target.achievementHeaderNone = null;
    target.achievementHeaderLocked = null;
    target.achievementHeaderAvailable = null;
    target.achievementHeaderUnlocked = null;
    target.achievementHeaderComplete = null;
    target.achievementHeaderCollect = null;
    target.achievementHeaderImage = null;
    target.achievementHeaderTitle = null;
    target.achievementHeaderDescription = null;
    target.achievementHeaderProgress = null;
    target.achievementHeaderCollectCrate = null;
    target.achievementHeaderCollectButton = null;
    target.achievementHeaderUnlockedCrate = null;
  }
}
