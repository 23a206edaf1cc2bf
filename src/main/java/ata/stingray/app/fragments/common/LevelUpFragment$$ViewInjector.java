/*
 * Binds the level-up layout's views to LevelUpFragment's fields by resource id and wires the stats
 * button so a click calls onStats. reset clears the same fields, which drops the fragment's
 * references to those views.
 */
package ata.stingray.app.fragments.common;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.SegmentedLevelCircleIndicator;

import butterknife.Views;

public class LevelUpFragment$$ViewInjector {
  /**
   * source is the root passed to the finder. For LevelUpFragment that is the inflated view from
   * onViewCreated. One local is reused for each lookup before it is cast to the field's type.
   */
  public static void inject(Views.Finder finder, final LevelUpFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.level_up_container);
    target.fragmentContainer = view;
    view = finder.findById(source, R.id.level_up_stat);
    target.statsView = (TextView) view;
    view = finder.findById(source, R.id.level_up_user_level);
    target.userLevel = (TextView) view;
    view = finder.findById(source, R.id.level_up_avatar);
    target.avatarView = (ImageView) view;
    view = finder.findById(source, R.id.level_up_exp_meter);
    target.expMeter = (SegmentedLevelCircleIndicator) view;
    view = finder.findById(source, R.id.level_up_go_to_stats);
    target.statusButton = view;
    // target is final so the anonymous listener can capture it, and each click is routed to that
    // fragment's onStats.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onStats();
        }
      }
    );
    view = finder.findById(source, R.id.level_up_tutorial_arrow);
    target.tutorialArrow = (ImageView) view;
  }
  /**
   * Nulls each field that inject assigned. The click listener set on the stats button is left in
   * place.
   */
  public static void reset(LevelUpFragment target) {
    target.fragmentContainer = null;
    target.statsView = null;
    target.userLevel = null;
    target.avatarView = null;
    target.expMeter = null;
    target.statusButton = null;
    target.tutorialArrow = null;
  }
}
