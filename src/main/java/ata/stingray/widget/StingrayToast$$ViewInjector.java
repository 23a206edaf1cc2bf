/*
 * Binds the message text and the dismiss button of a StingrayToast by resource id from the
 * inflated toast layout. reset sets both fields back to null.
 */
package ata.stingray.widget;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ata.stingray.R;

import butterknife.Views;

public class StingrayToast$$ViewInjector {
  public static void inject(Views.Finder finder, final StingrayToast target, Object source) {
    View view;
    view = finder.findById(source, R.id.notification_text);
    target.text = (TextView) (view);
    view = finder.findById(source, R.id.notification_go_btn);
    target.goButton = (ImageButton) (view);
  }

  public static void reset(StingrayToast target) {
    target.text = null;
    target.goButton = null;
  }
}
