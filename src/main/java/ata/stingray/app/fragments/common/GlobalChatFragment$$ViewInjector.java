/*
 * Binds the chat preview input of a GlobalChatFragment from its layout in inject. reset nulls that
 * field again so the fragment stops holding the view.
 */
package ata.stingray.app.fragments.common;

import android.view.View;

import butterknife.Views;

public class GlobalChatFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.common.GlobalChatFragment target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.global_chat_preview_input);
    target.preview = (ata.stingray.widget.GlobalChatPreview) view;
  }

  public static void reset(ata.stingray.app.fragments.common.GlobalChatFragment target) {
    target.preview = null;
  }
}
