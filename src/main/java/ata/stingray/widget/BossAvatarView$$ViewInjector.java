/*
 * Binds and unbinds BossAvatarView's view fields: inject looks up the avatar image, health
 * indicator, level text and tutorial arrow by id in source and casts each one to its field's type,
 * and reset sets the same four fields back to null.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

/** ViewInjector for ata.stingray.widget.BossAvatarView */
public class BossAvatarView$$ViewInjector {
  public static void inject(Views.Finder finder, BossAvatarView target, Object source) {
    View view;
    view = finder.findById(source, R.id.boss_avatar);
    target.bossAvatar = (ImageView)view;
    view = finder.findById(source, R.id.boss_avatar_health);
    target.bossHealthView = (SegmentedCircleIndicator)view;
    view = finder.findById(source, R.id.boss_avatar_level);
    target.bossLevel = (TextView)view;
    view = finder.findById(source, R.id.turf_container_arrow);
    target.tutorialArrow = (ImageView)view;
  }

  public static void reset(BossAvatarView target) {
    target.bossAvatar = null;
    target.bossHealthView = null;
    target.bossLevel = null;
    target.tutorialArrow = null;
  }
}
