/*
 * Binds the six view fields of SocialMessagesFragment to views found by id under a source object,
 * and clears them again. Each found view is cast to its field's type, so a view of another type
 * under that id fails with a ClassCastException.
 */
package ata.stingray.app.fragments.social;

import android.view.View;

import butterknife.Views;

public class SocialMessagesFragment$$ViewInjector {
  /**
   * Looks up each id through finder on source, then stores the cast view in the matching field; it
   * must run before the fragment's listeners touch those fields.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.social.SocialMessagesFragment target, Object source) {
    View view;
    view = finder.findById(source, ata.stingray.R.id.social_message_search_input);
    target.searchInput = (android.widget.EditText) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_search_hint);
    target.searchHint = (ata.stingray.widget.StyledTextView) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_search_btn);
    target.searchBtn = (android.widget.Button) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_list);
    target.messagesListView = (android.widget.ListView) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_load_button);
    target.loadBtn = (android.widget.Button) view;
    view = finder.findById(source, ata.stingray.R.id.social_message_text);
    target.emptyText = (android.widget.TextView) view;
  }

  /**
   * Nulls every field that inject sets, so the fragment stops referring to the views.
   */
  public static void reset(ata.stingray.app.fragments.social.SocialMessagesFragment target) {
    target.searchInput = null;
    target.searchHint = null;
    target.searchBtn = null;
    target.messagesListView = null;
    target.loadBtn = null;
    target.emptyText = null;
  }
}
