/*
 * Binds the skills screen's container, city name label, page indicator row and pager into the
 * fragment's fields by resource id, casting each view to its field type. reset sets the same four
 * fields back to null, and neither method attaches listeners.
 */
package ata.stingray.app.fragments.profile;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class ProfileSkillsFragment$$ViewInjector {
  public static void inject(Views.Finder finder, ProfileSkillsFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.profile_skills_container);
    target.fragmentContainer = (LinearLayout) view;
    view = finder.findById(source, R.id.profile_skills_view_name);
    target.cityName = (TextView) view;
    view = finder.findById(source, R.id.profile_skills_view_indicator);
    target.pageIndicator = (LinearLayout) view;
    view = finder.findById(source, R.id.profile_skills_view_pager);
    target.viewPager = (ViewPager) view;
  }

  public static void reset(ProfileSkillsFragment target) {
    target.fragmentContainer = null;
    target.cityName = null;
    target.pageIndicator = null;
    target.viewPager = null;
  }
}
