/*
 * Shows a modal error message with an optional dismiss button, configured only through its
 * arguments Bundle. newInstance packs the description, button label and show-button flag. onCreate
 * copies them into fields. onViewCreated binds the views, sets the text, and makes the dialog
 * either dismissable by button or not cancelable at all. A listener set through setListener is
 * told once about the dismissal or cancel, and a DismissAllDialogsEvent closes the dialog through
 * its subscriber.
 */
package ata.stingray.app.fragments.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ata.stingray.R;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.util.ViewOnTouchSoundEventListener;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

public class GeneralErrorDialogFragment extends BaseStyledDialogFragment {

	public static final String ARG_ERROR_DESCRIPTION = "arg_error_description";
	public static final String ARG_BUTTON_TEXT = "arg_continue_button";
	public static final String ARG_BUTTON_EXISTS = "arg_show_button";

	public static String TAG = GeneralErrorDialogFragment.class.getCanonicalName();

	@InjectView(R.id.general_error_container) LinearLayout fragmentContainer;
	@InjectView(R.id.general_error_description) StyledTextView errorDescription;
	@InjectView(R.id.general_error_cancel_btn) ImageButton cancelButton;
	@InjectView(R.id.general_error_cancel_btn_text) StyledTextView cancelTextView;
	protected String descriptionText;
	protected String buttonText;
	/**
	 * The true default only survives when no arguments Bundle is set, since onCreate overwrites it
	 * from the Bundle.
	 */
	protected boolean buttonEnabled = true;
	/**
	 * Not stored in the arguments, so a fragment re-created by the framework has no listener until
	 * setListener is called again.
	 */
	protected GeneralErrorDialogFragmentDismissListener listener;

	/**
	 * The framework re-creates fragments through this public no-argument constructor, which is why
	 * all configuration travels in the arguments Bundle.
	 */
	public GeneralErrorDialogFragment(){ }

	public static GeneralErrorDialogFragment newInstance(String errorDescription, String buttonText, boolean showButton) {
		Bundle args = new Bundle();
		args.putString(ARG_ERROR_DESCRIPTION, errorDescription);
		args.putString(ARG_BUTTON_TEXT, buttonText);
		args.putBoolean(ARG_BUTTON_EXISTS, showButton);
		GeneralErrorDialogFragment fragment = new GeneralErrorDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments the fields keep their defaults: a null description, a null label and a
		// visible button.
		if(getArguments() != null){
			descriptionText = getArguments().getString(ARG_ERROR_DESCRIPTION);
			buttonText = getArguments().getString(ARG_BUTTON_TEXT);
			buttonEnabled = getArguments().getBoolean(ARG_BUTTON_EXISTS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_general_error, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Views.inject(this, view);

		errorDescription.setText(descriptionText);

		// Returning true consumes every touch on the container, so taps inside the dialog body do
		// not fall through to the views beneath it.
		fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		if(buttonEnabled){
		    // A null label leaves the text the layout gives the button.
		    if (buttonText != null) {
		        cancelTextView.setText(buttonText);
		    }
			cancelButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Fuel_Gauge_Return_Click"));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			// A cancelable dialog can also be closed with the back key or an outside touch, which
			// goes through onCancel.
			setCancelable(true);
		} else {
			cancelButton.setVisibility(View.GONE);
			cancelButton.setEnabled(false);
			// With no button and cancel disabled, only dismiss() from code, such as the
			// DismissAllDialogsEvent handler, can close the dialog.
			setCancelable(false);
		}
	
		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The listener is cleared after its first call, so it fires at most once per dialog.
		if(listener != null){
			listener.onDismiss();
			listener = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A dialog cancel is followed by a dismiss. Clearing the listener here means a cancelled
		// dialog reports only onCancel and never onDismiss.
		if(listener != null){
			listener.onCancel();
			listener = null;
		}
	}

	public void setListener(GeneralErrorDialogFragmentDismissListener listener){
		this.listener = listener;
	}
	
	@Subscribe
	public void onDismissAllDialogs(DismissAllDialogsEvent ev){
		dismiss();
	}

	public interface GeneralErrorDialogFragmentDismissListener {
		public void onDismiss();
		public void onCancel();
	}
}
