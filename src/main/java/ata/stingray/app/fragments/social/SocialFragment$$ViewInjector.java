/*
 * Finds SocialFragment's three tab buttons, two count badges and view pager in the given source by
 * resource id, and casts each one to its field's type. reset sets the same six fields back to
 * null.
 */
package ata.stingray.app.fragments.social;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class SocialFragment$$ViewInjector {
  public static void inject(Views.Finder finder, SocialFragment target, Object source) {
    View view;
    // Each cast expects the view with that id to have the field's type; a view of another type
    // makes the cast throw ClassCastException.
    view = finder.findById(source, R.id.social_friends_btn);
    target.friendsButton = (FrameLayout) view;
    view = finder.findById(source, R.id.social_messages_btn);
    target.messagesButton = (FrameLayout) view;
    view = finder.findById(source, R.id.social_messages_badge);
    target.messagesBadge = (TextView) view;
    view = finder.findById(source, R.id.social_requests_btn);
    target.requestsButton = (FrameLayout) view;
    view = finder.findById(source, R.id.social_requests_badge);
    target.requestsBadge = (TextView) view;
    view = finder.findById(source, R.id.social_view_pager);
    target.viewPager = (ViewPager) view;
  }

  public static void reset(SocialFragment target) {
    // Clears exactly the fields that inject sets, in the same order.
    target.friendsButton = null;
    target.messagesButton = null;
    target.messagesBadge = null;
    target.requestsButton = null;
    target.requestsBadge = null;
    target.viewPager = null;
  }
}
