/*
 * Binds the avatar screen's views into the fragment's fields and clears them again. inject looks
 * up each view by resource id through the supplied finder, casts it to the field's type and stores
 * it on the target. It also gives the select button a click listener that calls the fragment's
 * onSelect. reset nulls the same ten fields, so the fragment keeps no view references once its
 * hierarchy is discarded.
 */
package ata.stingray.app.fragments.profile;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.ProfileAvatarSelectStatsBarView;

import butterknife.Views;

public class ProfileAvatarFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ProfileAvatarFragment target, Object source
      ) {
    View view;
    view = finder.findById(source, R.id.profile_avatar_view_pager);
    target.viewPager = (ViewPager) view;
    view = finder.findById(source, R.id.profile_avatar_select_btn);
    target.selectBtn = (Button) view;
    // A click on the select button is routed to target.onSelect, so the fragment needs no listener
    // code of its own. target is final so this anonymous listener can capture it.
    view.setOnClickListener(
      new Button.OnClickListener() {
        @Override public void onClick(
          View clicked
        ) {
          target.onSelect();
        }
      });
    // This lookup assigns the cast result directly instead of going through view; the outcome is
    // the same as for the other fields.
    target.speechText = (TextView) finder.findById(source, R.id.profile_avatar_speech_bubble);
    view = finder.findById(source, R.id.profile_avatar_name);
    target.nameText = (TextView) view;
    view = finder.findById(source, R.id.profile_avatar_change_cost);
    target.costText = (TextView) view;
    view = finder.findById(source, R.id.profile_avatar_container);
    target.container = view;
    view = finder.findById(source, R.id.profile_avatar_stat_steering);
    target.steeringStat = (ProfileAvatarSelectStatsBarView) view;
    view = finder.findById(source, R.id.profile_avatar_stat_throttle);
    target.throttleStat = (ProfileAvatarSelectStatsBarView) view;
    view = finder.findById(source, R.id.profile_avatar_stat_braking);
    target.brakingStat = (ProfileAvatarSelectStatsBarView) view;
    view = finder.findById(source, R.id.profile_avatar_stat_focus);
    target.focusStat = (ProfileAvatarSelectStatsBarView) view;
  }

  /**
   * Must clear exactly the fields inject sets; a field left out here would keep pointing at a view
   * from a discarded hierarchy.
   */
  public static void reset(ProfileAvatarFragment target) {
    target.viewPager = null;
    target.selectBtn = null;
    target.speechText = null;
    target.nameText = null;
    target.costText = null;
    target.container = null;
    target.steeringStat = null;
    target.throttleStat = null;
    target.brakingStat = null;
    target.focusStat = null;
  }
}
