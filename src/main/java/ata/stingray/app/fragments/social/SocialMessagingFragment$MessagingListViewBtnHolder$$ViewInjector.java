/*
 * Binds the single "more" button of the messaging list's header row: inject looks it up by id in
 * the source and casts it onto the holder, and reset sets it back to null.
 */
package ata.stingray.app.fragments.social;

import android.view.View;
import android.widget.Button;

import ata.stingray.R;

import butterknife.Views;

public class SocialMessagingFragment$MessagingListViewBtnHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.social.SocialMessagingFragment.MessagingListViewBtnHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.social_messaging_more_btn);
    target.button = (Button) view;
  }

  public static void reset(ata.stingray.app.fragments.social.SocialMessagingFragment.MessagingListViewBtnHolder target) {
    target.button = null;
  }
}
