/*
 * Shows a dismissable alert whose title and optional icon come from the arguments bundle.
 * newInstance packs both values, onCreateView inflates the layout, and onViewCreated binds the
 * views and fills them, so the arguments must be set before the view is created. The dialog closes
 * when its close button is pressed or when it receives a DismissAllDialogsEvent.
 */
package ata.stingray.app.fragments.toolkit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.events.client.DismissAllDialogsEvent;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

public class AlertDialog extends BaseStyledDialogFragment {

  public static final String TAG = AlertDialog.class.getCanonicalName();
  public static final String ARG_TITLE = "arg_title";
  public static final String ARG_ICON_RESOURCE_ID = "arg_icon_resource_id";

  @InjectView(R.id.dialog_alert_title) TextView titleView;
  @InjectView(R.id.dialog_alert_icon) ImageView iconView;

  /**
   * Keeping the values in arguments lets them survive the fragment being recreated. Pass -1, or
   * any other negative id, to show no icon.
   */
  public static AlertDialog newInstance(String title, int iconResourceId) {
    Bundle options = new Bundle();
    options.putString(ARG_TITLE, title);
    options.putInt(ARG_ICON_RESOURCE_ID, iconResourceId);
    AlertDialog dialog = new AlertDialog();
    dialog.setArguments(options);
    return dialog;
  }

  public AlertDialog() {
    super();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View dialogView = inflater.inflate(R.layout.dialog_alert, container, false);
    return dialogView;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    // Binding must come before the reads below, or titleView and iconView would still be null.
    Views.inject(this, v);
    titleView.setText(getArguments().getString(ARG_TITLE));
    // Only ids above -1 are loaded; with -1 the icon view keeps whatever background the layout
    // gives it.
    if (getArguments().getInt(ARG_ICON_RESOURCE_ID) > -1) {
      iconView.setBackgroundDrawable(getResources().getDrawable(getArguments().getInt(ARG_ICON_RESOURCE_ID)));
    }
  }

  @OnClick(R.id.dialog_alert_close) public void onClose() {
    dismiss();
  }

  @Subscribe public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
    dismiss();
  }

}
