/*
 * Binds the wall-post dialog's views from a layout into RaceResultWallPostFragment's fields. It
 * also ties the post and skip buttons to the fragment's onPostOnWall and onSkipTrashTalk handlers.
 * inject needs a source whose view tree already holds these ids, which is why the fragment calls
 * it from onViewCreated; reset nulls the same five fields.
 */
package ata.stingray.app.fragments.turf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.widget.StyledEditText;

import butterknife.Views;

public class RaceResultWallPostFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.turf.RaceResultWallPostFragment target, Object source) {
    target.container = finder.findById(source, ata.stingray.R.id.race_result_wall_post_container);
    target.avatarView = (ImageView) finder.findById(source, ata.stingray.R.id.race_result_wall_post_avatar);
    target.postInput = (StyledEditText) finder.findById(source, ata.stingray.R.id.race_result_wall_post_input);
    // One local is reused for both buttons, so each button is looked up once, stored in its field
    // and given its click listener.
    View view;
    view = finder.findById(source, ata.stingray.R.id.race_result_wall_post_post_btn);
    target.postButton = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onPostOnWall();
        }
      });
    view = finder.findById(source, ata.stingray.R.id.race_result_wall_post_skip_btn);
    target.skipButton = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onSkipTrashTalk();
        }
      });
  }

  public static void reset(ata.stingray.app.fragments.turf.RaceResultWallPostFragment target) {
    target.container = null;
    target.avatarView = null;
    target.postInput = null;
    target.postButton = null;
    target.skipButton = null;
  }
}
