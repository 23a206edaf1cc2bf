/*
 * Binds the messaging screen's five widgets by resource id: inject looks each one up in the given
 * source through the finder and casts it onto the fragment's field, and reset sets the same fields
 * back to null.
 */
package ata.stingray.app.fragments.social;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class SocialMessagingFragment$$ViewInjector {
  /**
   * Each cast assumes the layout declares that id with this widget type; a view of another type
   * throws ClassCastException here.
   */
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.social.SocialMessagingFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.social_messaging_list);
    target.messagingList = (ListView) view;
    view = finder.findById(source, R.id.social_messaging_name);
    target.messagingName = (TextView) view;
    view = finder.findById(source, R.id.social_messaging_input);
    target.messagingInput = (EditText) view;
    view = finder.findById(source, R.id.social_messaging_send_btn);
    target.sendBtn = (ImageButton) view;
    view = finder.findById(source, R.id.social_messaging_no_messages);
    target.emptyText = (TextView) view;
  }

  /**
   * Must clear exactly the fields inject sets, so adding a binding means changing both methods.
   */
  public static void reset(ata.stingray.app.fragments.social.SocialMessagingFragment target) {
    target.messagingList = null;
    target.messagingName = null;
    target.messagingInput = null;
    target.sendBtn = null;
    target.emptyText = null;
  }
}
