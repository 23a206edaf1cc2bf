/*
 * Binds the wall screen's views into a ProfileWallFragment and clears them again. inject finds
 * each id through the finder in source, casts the view to the field's type and stores it. The post
 * button also gets a click listener that calls the fragment's onPost. reset nulls the same four
 * fields.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class ProfileWallFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.profile.ProfileWallFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.profile_wall_container);
    target.container = (View) view;
    view = finder.findById(source, R.id.profile_wall_owner_avatar);
    target.avatar = (ImageView) view;
    view = finder.findById(source, R.id.profile_wall_no_messages);
    target.noMessages = (TextView) view;
    view = finder.findById(source, R.id.profile_wall_post_btn);
    target.postButton = (TextView) view;
    // view still holds the post button at this point, so the listener is attached to that button
    // and to no other view.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onPost();
        }
      });
  }

  public static void reset(ata.stingray.app.fragments.profile.ProfileWallFragment target) {
    target.container = null;
    target.avatar = null;
    target.noMessages = null;
    target.postButton = null;
  }
}
