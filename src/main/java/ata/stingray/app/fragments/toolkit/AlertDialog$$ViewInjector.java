/*
 * Binds an AlertDialog to its inflated layout: inject finds the title and icon views by id in
 * source and stores them in the dialog's fields, and sends clicks on the close view to onClose.
 * reset clears the two view fields again and leaves the click listener attached.
 */
package ata.stingray.app.fragments.toolkit;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class AlertDialog$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.toolkit.AlertDialog target, Object source) {
    View view;
    view = finder.findById(source, R.id.dialog_alert_title);
    // A view of another type under this id fails the cast with ClassCastException.
    target.titleView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.dialog_alert_icon);
    target.iconView = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.dialog_alert_close);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View view) {
          target.onClose();
        }
      });
  }

  public static void reset(ata.stingray.app.fragments.toolkit.AlertDialog target) {
    target.titleView = null;
    target.iconView = null;
  }
}
