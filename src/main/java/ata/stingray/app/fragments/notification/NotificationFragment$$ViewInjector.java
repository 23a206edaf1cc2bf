/*
 * Binds NotificationFragment's container field to the view with id notification_container found in
 * the given source, and reset sets that field back to null.
 */
package ata.stingray.app.fragments.notification;

import android.view.View;
import android.view.ViewGroup;

import ata.stingray.R;

import butterknife.Views;

public class NotificationFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final NotificationFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.notification_container);
    target.container = (ViewGroup) view;
  }

  public static void reset(NotificationFragment target) {
    target.container = null;
  }
}
