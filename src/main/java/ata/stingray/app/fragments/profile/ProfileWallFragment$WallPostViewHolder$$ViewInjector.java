/*
 * Fills a WallPostViewHolder with the nine views of one wall-post row and clears them again.
 * inject finds each id through the finder in source and casts the view to the field's type. A
 * ClassCastException is thrown if the layout holds a different widget type under one of these ids.
 * No listeners are set here; getView in ProfileWallFragment attaches the click handlers for each
 * bound post. reset nulls all nine fields.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class ProfileWallFragment$WallPostViewHolder$$ViewInjector {
  /**
   * source is the row view that the holder's constructor passes through Views.inject(this, view).
   */
  public static void inject(Views.Finder finder, ata.stingray.app.fragments.profile.ProfileWallFragment.WallPostViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.listitem_profile_wall_username);
    target.username = (TextView) view;
    view = finder.findById(source, R.id.listitem_profile_wall_avatar);
    target.avatar = (ImageView) view;
    view = finder.findById(source, R.id.listitem_profile_wall_level);
    target.level = (TextView) view;
    view = finder.findById(source, R.id.listitem_profile_wall_timestamp);
    target.timestamp = (TextView) view;
    view = finder.findById(source, R.id.listitem_profile_wall_comment);
    target.comment = (TextView) view;
    view = finder.findById(source, R.id.listitem_profile_wall_tint);
    target.tint = (View) view;
    view = finder.findById(source, R.id.listitem_profile_wall_post_reply_btn);
    target.replyButton = (TextView) view;
    view = finder.findById(source, R.id.listitem_profile_wall_post_visit_btn);
    target.visitButton = (TextView) view;
    view = finder.findById(source, R.id.listitem_profile_wall_post_delete_btn);
    target.deleteButton = (TextView) view;
  }

  public static void reset(ata.stingray.app.fragments.profile.ProfileWallFragment.WallPostViewHolder target) {
    target.username = null;
    target.avatar = null;
    target.level = null;
    target.timestamp = null;
    target.comment = null;
    target.tint = null;
    target.replyButton = null;
    target.visitButton = null;
    target.deleteButton = null;
  }
}
