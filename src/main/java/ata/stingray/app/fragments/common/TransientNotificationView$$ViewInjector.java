/*
 * Binds the message and hint text views of TransientNotificationView to its fields; unlike the
 * dialog bindings it sets no click listeners, and reset nulls both fields.
 */
package ata.stingray.app.fragments.common;

import android.view.View;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class TransientNotificationView$$ViewInjector {
  public static void inject(Views.Finder finder, final TransientNotificationView target, Object source) {
    View view;
    view = finder.findById(source, R.id.transient_notification_message);
    target.messageView = (TextView) view;
    view = finder.findById(source, R.id.transient_notification_hint);
    target.hintView = (TextView) view;
  }

  public static void reset(TransientNotificationView target) {
    target.messageView = null;
    target.hintView = null;
  }
}
