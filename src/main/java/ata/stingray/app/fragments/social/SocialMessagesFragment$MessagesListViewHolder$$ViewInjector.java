/*
 * Binds the six views of one message row to a MessagesListViewHolder by id, and clears them again.
 * Each view is cast to the holder field's widget type, so a row layout with a different widget
 * under one of these ids fails with a ClassCastException.
 */
package ata.stingray.app.fragments.social;

import android.view.View;

import butterknife.Views;

public class SocialMessagesFragment$MessagesListViewHolder$$ViewInjector {
  /**
   * Looks up each id through finder on source, the row view the holder is built for, and assigns
   * the cast view to the matching holder field.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.social.SocialMessagesFragment.MessagesListViewHolder target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.social_message_view_background);
    target.background = (android.widget.LinearLayout) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_view_avatar);
    target.avatar = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_view_icon);
    target.icon = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_view_content);
    target.text = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_view_name);
    target.name = (android.widget.TextView) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_view_time);
    target.time = (android.widget.TextView) view;
  }

  /**
   * Nulls every holder field that inject sets, dropping the holder's references to the row's
   * views.
   */
  public static void reset(ata.stingray.app.fragments.social.SocialMessagesFragment.MessagesListViewHolder target) {
    target.background = null;
    target.avatar = null;
    target.icon = null;
    target.text = null;
    target.name = null;
    target.time = null;
  }
}
