/*
 * Fills a GlobalChatViewHolder with the avatar, message text, timestamp and container views of one
 * chat row. inject finds each id in the row view and casts it to the holder field's type. reset
 * nulls all four fields so the holder no longer references the row's views.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import butterknife.Views;

public class GlobalChatFragment$GlobalChatViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.GlobalChatFragment.GlobalChatViewHolder target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.global_chat_avatar);
    target.avatar = (android.widget.ImageView) view;
    view = finder.findById(source, ata.stingray.R.id.global_chat_message);
    target.message = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, ata.stingray.R.id.global_chat_timestamp);
    target.timestamp = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, ata.stingray.R.id.global_chat_container);
    target.container = (android.widget.FrameLayout) view;
  }

  public static void reset(ata.stingray.app.fragments.common.GlobalChatFragment.GlobalChatViewHolder target) {
    target.avatar = null;
    target.message = null;
    target.timestamp = null;
    target.container = null;
  }
}
