/*
 * Binds the post screen's container, text input and post button into ProfileWallPostFragment and
 * clears them again. inject finds each id in source, casts the view and gives the post button a
 * click listener that calls onPostOnWall. reset nulls the three fields.
 */
package ata.stingray.app.fragments.profile;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StyledEditText;

import butterknife.Views;

public class ProfileWallPostFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.profile.ProfileWallPostFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.profile_wall_post_container);
    target.container = (View) view;
    view = finder.findById(source, R.id.profile_wall_post_input);
    // The cast requires the layout's input under this id to be a StyledEditText.
    target.postInput = (StyledEditText) view;
    view = finder.findById(source, R.id.profile_wall_post_post_btn);
    target.postButton = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View v
        ) {
          target.onPostOnWall();
        }
      });
  }

  public static void reset(ata.stingray.app.fragments.profile.ProfileWallPostFragment target) {
    target.container = null;
    target.postInput = null;
    target.postButton = null;
  }
}
