/*
 * Binds the five views of one message row onto a row holder and clears them again: inject runs one
 * finder lookup per id and casts each result, while reset sets the same fields to null.
 */
package ata.stingray.app.fragments.social;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class SocialMessagingFragment$MessagingListViewHolder$$ViewInjector {
  /**
   * Both the sent and the received row layouts are bound through this holder, so each must contain
   * all five ids with these widget types, since every cast is unchecked.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.social.SocialMessagingFragment.MessagingListViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.social_messaging_avatar);
    target.avatar = (ImageView) view;
    view = finder.findById(source, R.id.social_messaging_text);
    target.text = (TextView) view;
    view = finder.findById(source, R.id.social_messaging_time);
    target.time = (TextView) view;
    view = finder.findById(source, R.id.social_messaging_spacer);
    target.spacer = (FrameLayout) view;
    view = finder.findById(source, R.id.social_messaging_container);
    target.container = (LinearLayout) view;
  }

  /**
   * Clears exactly the fields that inject assigns.
   */
  public static void reset(ata.stingray.app.fragments.social.SocialMessagingFragment.MessagingListViewHolder target) {
    target.avatar = null;
    target.text = null;
    target.time = null;
    target.spacer = null;
    target.container = null;
  }
}
