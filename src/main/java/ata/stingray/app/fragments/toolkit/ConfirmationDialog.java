/*
 * Asks the user to confirm or cancel, runs the caller's Runnable for whichever button is pressed,
 * then dismisses. The title travels in the arguments bundle, while the callbacks are held in
 * fields of a retained instance. onDestroyView clears the old window's dismiss message so the
 * retained fragment is not dismissed when that window is torn down. Each button posts a one-shot
 * sound event on the bus before its callback runs.
 */
package ata.stingray.app.fragments.toolkit;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.events.client.DismissAllDialogsEvent;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

public class ConfirmationDialog extends BaseStyledDialogFragment {

  public static final String TAG = ConfirmationDialog.class.getCanonicalName();
  public static final String ARG_TITLE = "arg_title";

  @InjectView(R.id.dialog_confirmation_title) TextView titleView;
  /**
   * The callbacks live only in fields, not in the arguments bundle; the instance is retained, so
   * they outlive a recreation of the activity. After a process restore both are null, and then its
   * buttons only dismiss.
   */
  Runnable action;
  Runnable cancel;

  /**
   * With no cancel callback, the cancel button only plays its sound and dismisses.
   */
  public static ConfirmationDialog newInstance(String title, Runnable action) {
    return newInstance(title, null, action);
  }

  public static ConfirmationDialog newInstance(String title, Runnable cancel, Runnable action) {
    Bundle options = new Bundle();
    options.putString(ARG_TITLE, title);
    ConfirmationDialog dialog = new ConfirmationDialog();
    dialog.setArguments(options);
    // Retaining the instance is what keeps the Runnable fields across an activity recreation,
    // since they are not in the bundle.
    dialog.setRetainInstance(true);
    dialog.action = action;
    dialog.cancel = cancel;
    return dialog;
  }

  public ConfirmationDialog() {
    super();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View dialogView = inflater.inflate(R.layout.dialog_confirmation, container, false);
    return dialogView;
  }

  @Override
  public void onDestroyView() {
    // The retained dialog is shown again; its old window's dismissal must not dismiss the fragment.
    if (getDialog() != null) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    Views.inject(this, v);
    // The title is upper-cased before HTML parsing, so markup changes case too: "Sell <b>car</b>?"
    // becomes "SELL <B>CAR</B>?" before fromHtml sees it.
    titleView.setText(Html.fromHtml(getArguments().getString(ARG_TITLE).toUpperCase()));
  }

  @OnClick(R.id.dialog_confirmation_cancel) public void onCancel() {
    bus.post(new StartAudioOneShotEvent("Cancel_Button_Click"));
    if (cancel != null) {
      cancel.run();
    }
    dismiss();
  }

  @OnClick(R.id.dialog_confirmation_confirm) public void onConfirm() {
    bus.post(new StartAudioOneShotEvent("Forward_Button_Click"));
    if (action != null) {
      action.run();
    }
    dismiss();
  }

  /**
   * Closes without running either callback.
   */
  @Subscribe public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
    dismiss();
  }

}
