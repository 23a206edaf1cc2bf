/*
 * Binds the six child views of the chat preview bar into a GlobalChatPreview. It also attaches
 * click listeners to the chat button and the preview wrapper, and both listeners forward to
 * target.onChat. reset nulls the fields but leaves the listeners on the views.
 */
package ata.stingray.widget;

import android.view.View;

import butterknife.Views;

public class GlobalChatPreview$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.widget.GlobalChatPreview target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.bottombar_chat_button);
    target.chatButton = (android.widget.ImageButton) view;
    // The listener captures the final target, so a tap calls onChat on that instance, which posts
    // a DisplayChatEvent on its bus.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view
        ) {
          target.onChat();
        }
      });
    view = finder.findById(source, ata.stingray.R.id.bottombar_send_button);
    target.sendButton = (android.widget.ImageButton) view;
    view = finder.findById(source, ata.stingray.R.id.bottom_bar_chat_preview1);
    target.chatPreview1 = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, ata.stingray.R.id.bottom_bar_chat_preview2);
    target.chatPreview2 = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, ata.stingray.R.id.global_chat_preview_wrapper);
    target.previewWrapper = (android.widget.FrameLayout) view;
    // Tapping anywhere on the preview wrapper opens chat the same way the chat button does.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View view
        ) {
          target.onChat();
        }
      });
    view = finder.findById(source, ata.stingray.R.id.global_chat_input);
    target.chatInput = (ata.stingray.widget.StyledEditText) view;
  }

  public static void reset(ata.stingray.widget.GlobalChatPreview target) {
    target.chatButton = null;
    target.sendButton = null;
    target.chatPreview1 = null;
    target.chatPreview2 = null;
    target.previewWrapper = null;
    target.chatInput = null;
  }
}
