/*
 * Binds the five child views of a RaceBoostButton's inflated layout to its fields by id and casts
 * each one to its field type. The view under the clock wipe id must be a CircleSector for the cast
 * to succeed. reset clears the references again.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class RaceBoostButton$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.RaceBoostButton target, Object source) {
    View view;
    view = finder.findById(source, R.id.race_boost_btn_bg);
    target.boostBg = (ImageView) view;
    view = finder.findById(source, R.id.race_boost_clock_wipe);
    target.clockWipe = (CircleSector) view;
    view = finder.findById(source, R.id.race_boost_ticks);
    target.ticks = (ImageView) view;
    view = finder.findById(source, R.id.race_boost_btn_icon);
    target.boostImage = (ImageView) view;
    view = finder.findById(source, R.id.race_boost_btn_label);
    target.boostLabel = (TextView) view;
  }

  /**
   * Nulls only the references. RaceBoostButton's state methods fail with NullPointerException
   * until inject runs again.
   */
  public static void reset(ata.stingray.widget.RaceBoostButton target) {
    target.boostBg = null;
    target.clockWipe = null;
    target.ticks = null;
    target.boostImage = null;
    target.boostLabel = null;
  }
}
