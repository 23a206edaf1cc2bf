/*
 * Binds the six child views of a StingrayNotificationToast by resource id: the icon and text
 * wrappers, the icon, the message text, the call-to-action label and its button. reset clears the
 * same six fields. inject must run after the toast layout has been inflated into the source,
 * otherwise the lookups find nothing.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class StingrayNotificationToast$$ViewInjector {
  public static void inject(Views.Finder finder, final StingrayNotificationToast target, Object source) {
    View view;
    view = finder.findById(source, R.id.notification_icon_wrapper);
    target.iconWrapper = (FrameLayout) (view);
    view = finder.findById(source, R.id.notification_icon);
    target.iconView = (ImageView) (view);
    view = finder.findById(source, R.id.notification_text_wrapper);
    target.textWrapper = (FrameLayout) (view);
    view = finder.findById(source, R.id.notification_text);
    target.text = (TextView) (view);
    view = finder.findById(source, R.id.notification_go_btn_text);
    target.goText = (TextView) (view);
    view = finder.findById(source, R.id.notification_go_btn);
    target.goButton = (ImageButton) (view);
  }

  /**
   * Drops every view reference, so all six fields are null afterwards.
   */
  public static void reset(StingrayNotificationToast target) {
    target.iconWrapper = null;
    target.iconView = null;
    target.textWrapper = null;
    target.text = null;
    target.goText = null;
    target.goButton = null;
  }
}
