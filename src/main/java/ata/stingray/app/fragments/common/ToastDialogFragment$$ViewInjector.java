/*
 * Binds ToastDialogFragment's four layout views to its fields and sends clicks on both the clear
 * button and the hint image to target.onClear, so either one clears the toasts. reset nulls the
 * same four fields.
 */
package ata.stingray.app.fragments.common;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ata.stingray.R;

import butterknife.Views;

public class ToastDialogFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ToastDialogFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.toast_fragment_container);
    target.toastBackground = (FrameLayout) view;
    view = finder.findById(source, R.id.toast_entry_container);
    target.toaster = (LinearLayout) view;
    view = finder.findById(source, R.id.toast_entry_clear_btn);
    target.clearBtn = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View view) {
          target.onClear();
        }
      });
    // The hint image gets its own listener with the same target, which makes it a second tap
    // target for clearing.
    view = finder.findById(source, R.id.toast_entry_hint_img);
    target.hintImg = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View view) {
          target.onClear();
        }
      });
  }

  public static void reset(ToastDialogFragment target) {
    target.toastBackground = null;
    target.toaster = null;
    target.clearBtn = null;
    target.hintImg = null;
  }
}
