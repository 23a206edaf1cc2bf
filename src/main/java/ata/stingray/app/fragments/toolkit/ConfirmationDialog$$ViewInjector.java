/*
 * Binds a ConfirmationDialog to its layout: inject stores the title view in the dialog and sends
 * clicks on the cancel and confirm views to onCancel and onConfirm. reset nulls only titleView;
 * both click listeners stay on their views.
 */
package ata.stingray.app.fragments.toolkit;

import android.view.View;

import ata.stingray.R;

import butterknife.Views;

public class ConfirmationDialog$$ViewInjector {
  public static void inject(Views.Finder finder, final ata.stingray.app.fragments.toolkit.ConfirmationDialog target, Object source) {
    View view;
    view = finder.findById(source, R.id.dialog_confirmation_title);
    target.titleView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.dialog_confirmation_cancel);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View view) {
          target.onCancel();
        }
      });
    // Each listener captures target, so clicks reach the dialog that was bound here.
    view = finder.findById(source, R.id.dialog_confirmation_confirm);
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View view) {
          target.onConfirm();
        }
      });
  }

  public static void reset(ata.stingray.app.fragments.toolkit.ConfirmationDialog target) {
    target.titleView = null;
  }
}
