/*
 * Looks up the six views of one notification row by id in the given source and stores each, cast
 * to its widget type, in the matching NotificationHolder field; reset nulls the same six fields.
 */
package ata.stingray.app.fragments.notification;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.widget.StyledTextView;

import butterknife.Views;

public class NotificationFragment$NotificationHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final NotificationFragment.NotificationHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.notification_icon_wrapper);
    target.iconWrapper = (FrameLayout) view;
    view = finder.findById(source, R.id.notification_icon);
    target.icon = (ImageView) view;
    view = finder.findById(source, R.id.notification_text_wrapper);
    target.textWrapper = (FrameLayout) view;
    view = finder.findById(source, R.id.notification_text);
    // The text view is cast to the app's StyledTextView, so the view with id notification_text
    // must be of that type or the cast throws ClassCastException.
    target.text = (StyledTextView) view;
    view = finder.findById(source, R.id.notification_go_btn);
    target.goButton = (ImageButton) view;
    view = finder.findById(source, R.id.notification_go_btn_text);
    target.goButtonText = (TextView) view;
  }

  /**
   * Clears every field that inject set, so the holder drops its references to the row's views.
   */
  public static void reset(NotificationFragment.NotificationHolder target) {
    target.iconWrapper = null;
    target.icon = null;
    target.textWrapper = null;
    target.text = null;
    target.goButton = null;
    target.goButtonText = null;
  }
}
