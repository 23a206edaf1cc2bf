/*
 * Binds the profile screen's views to a ProfileFragment. inject looks up each view by resource id
 * through the supplied finder, casts it to the field's declared type and stores it on the target.
 * reset clears those same fields again. The two are meant to be paired: inject once the layout
 * exists, and reset when those views are let go, so the fragment keeps no stale view references.
 * Only the wall button gets a listener here; every other field is a plain lookup.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class ProfileFragment$$ViewInjector {
  /**
   * Each cast assumes the layout declares that id with a compatible widget type, and a mismatch
   * throws ClassCastException at the cast. The single view variable is reused for every lookup, so
   * the listener below attaches to whatever the wall button lookup returned; if that lookup yields
   * null, the setOnClickListener call fails.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.profile.ProfileFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.profile_container);
    target.container = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.parking_lot_surface_view);
    target.surfaceView = (ata.stingray.stargazer.StingSurfaceView) view;
    view = finder.findById(source, R.id.profile_friend_btn_container);
    target.friendBtns = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.profile_friend_remove_btn);
    target.removeBtn = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.profile_friend_add_btn);
    target.addBtn = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.profile_friend_block_btn);
    target.blockBtn = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.profile_avatar_display);
    target.avatarView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.profile_change_avatar_btn);
    target.changeAvatarBtn = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.profile_change_avatar_container);
    target.avatarContainer = (android.widget.FrameLayout) view;
    view = finder.findById(source, R.id.profile_car_stats);
    target.carStats = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.garage_car_name);
    target.carName = (android.widget.TextView) view;
    view = finder.findById(source, R.id.car_stats_class_icon);
    target.classView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.car_stats_pp);
    target.ppView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.profile_level_display);
    target.levelView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.profile_stats_btn);
    target.statsBtn = (android.widget.Button) view;
    view = finder.findById(source, R.id.profile_stats_btn_glow);
    target.statsGlow = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.profile_stats_points_badge);
    target.statsBadge = (android.widget.TextView) view;
    view = finder.findById(source, R.id.profile_message_btn);
    target.messageBtn = (android.widget.Button) view;
    view = finder.findById(source, R.id.profile_status_container);
    target.statusContainer = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.profile_status_text_entry);
    target.statusEntry = (android.widget.EditText) view;
    view = finder.findById(source, R.id.profile_status_icon);
    target.statusIcon = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.profile_button_bar);
    target.buttonBar = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.profile_wall_btn);
    target.wallBtn = (android.widget.ImageButton) view;
    // The listener captures the final target and forwards each click on the wall button to
    // target.onWallClick, so the click reaches the fragment without it setting a listener in its
    // own code.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0) {
          target.onWallClick();
        }
      });
    view = finder.findById(source, R.id.profile_stats_wall_badge);
    target.wallBadge = (android.widget.TextView) view;
    view = finder.findById(source, R.id.profile_wall_text);
    target.wallText = (android.widget.TextView) view;
    view = finder.findById(source, R.id.profile_stats_achievements_badge);
    target.achievementsBadge = (android.widget.TextView) view;
    view = finder.findById(source, R.id.profile_stats_tutorial_arrow);
    target.tutorialArrow = (android.widget.ImageView) view;
  }

  /**
   * Sets every field that inject assigned back to null, in the same order, so the views and their
   * hierarchy can be reclaimed after the fragment's view goes away. The click listener already set
   * on the wall button stays on that button.
   */
  public static void reset(ata.stingray.app.fragments.profile.ProfileFragment target) {
    target.container = null;
    target.surfaceView = null;
    target.friendBtns = null;
    target.removeBtn = null;
    target.addBtn = null;
    target.blockBtn = null;
    target.avatarView = null;
    target.changeAvatarBtn = null;
    target.avatarContainer = null;
    target.carStats = null;
    target.carName = null;
    target.classView = null;
    target.ppView = null;
    target.levelView = null;
    target.statsBtn = null;
    target.statsGlow = null;
    target.statsBadge = null;
    target.messageBtn = null;
    target.statusContainer = null;
    target.statusEntry = null;
    target.statusIcon = null;
    target.buttonBar = null;
    target.wallBtn = null;
    target.wallBadge = null;
    target.wallText = null;
    target.achievementsBadge = null;
    target.tutorialArrow = null;
  }
}
