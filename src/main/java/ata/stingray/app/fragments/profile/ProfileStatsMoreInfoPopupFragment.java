/*
 * Shows a popup that explains one driver stat, placed next to an anchor view. The constructor
 * takes the anchor, the stat name and a tint color. onViewCreated binds the views and closes the
 * popup when a touch is released anywhere in the container. It also tints the underline, picks the
 * description and image that match the stat name, and positions the popup from window coordinates.
 * onResume and onPause post paired bus events that hide and then restore the status bar.
 */
package ata.stingray.app.fragments.profile;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.stingray.R;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;

import butterknife.InjectView;
import butterknife.Views;

public class ProfileStatsMoreInfoPopupFragment extends BaseFragment {
	public static final String TAG = ProfileStatsMoreInfoPopupFragment.class.getCanonicalName();

	private String statName;
	private int color;

	private View targetView;

	@InjectView(R.id.profile_stats_info_container)
	ViewGroup fragmentContainer;

	@InjectView(R.id.profile_stats_info_popup)
	ViewGroup popup;

	@InjectView(R.id.profile_stats_info_stat_name)
	TextView statNameLabel;

	@InjectView(R.id.profile_stats_info_underline)
	ImageView underline;

	@InjectView(R.id.profile_stats_info_stat_description)
	TextView statDescription;

	@InjectView(R.id.profile_stats_info_stat_image)
	ImageView statImage;

	public ProfileStatsMoreInfoPopupFragment() {
	}

	/**
	 * These values are kept only in fields and never saved to a Bundle. A copy rebuilt through the
	 * no-argument constructor therefore has a null targetView and closes itself in onViewCreated.
	 */
	public ProfileStatsMoreInfoPopupFragment(View targetView, String statName, int color) {
		this.targetView = targetView;
		this.statName = statName;
		this.color = color;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_profile_stats_more_info, container, false);

		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The target view cannot be restored by the system, so a recreated popup closes itself.
		if (targetView == null) {
			getFragmentManager().popBackStack();
			return;
		}

		// Binding happens after the null check, so a popup that closes itself never binds its
		// views.
		Views.inject(this, view);

		fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for every event keeps touches from reaching views underneath.
				// Only the release (ACTION_UP) dismisses the popup.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getFragmentManager().popBackStack();
				}
				return true;
			}
		});

		underline.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		statNameLabel.setText(statName);

		// statName must be non-null here. If it matches none of the four stat strings, the
		// description and image keep their layout defaults.
		if (getString(R.string.driver_stat_steering).equalsIgnoreCase(statName.toLowerCase())) {
			statDescription.setText(getString(R.string.stat_info_steering_long));
			statImage.setImageResource(R.drawable.stat_info_steering);

		} else if (getString(R.string.driver_stat_throttle).equalsIgnoreCase(statName)) {
			statDescription.setText(getString(R.string.stat_info_throttle_long));
			statImage.setImageResource(R.drawable.stat_info_throttle);

		} else if (getString(R.string.driver_stat_braking).equalsIgnoreCase(statName)) {
			statDescription.setText(getString(R.string.stat_info_braking_long));
			statImage.setImageResource(R.drawable.stat_info_braking);

		} else if (getString(R.string.driver_stat_focus).equalsIgnoreCase(statName)) {
			statDescription.setText(getString(R.string.stat_info_focus_long));
			statImage.setImageResource(R.drawable.stat_info_focus);
		}

		getView().measure(-1, -1);
		targetView.measure(-1, -1);

		int offsetY;
		int[] rootLocation = new int[2];
		// rootLocation is reused. It first holds the fragment root's window position, whose y
		// becomes offsetY, and is then overwritten with the anchor's position.
		getView().getLocationInWindow(rootLocation);
		offsetY = rootLocation[1];

		targetView.getLocationInWindow(rootLocation);

		targetView.getLayoutParams();
		FrameLayout.LayoutParams popupLayoutParams = (FrameLayout.LayoutParams)popup.getLayoutParams();

		float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
				getResources().getDisplayMetrics());

		// Example with density 2: offset is 70px. For an anchor at x=200, y=900, a root at y=100
		// and a root measured height of 300, leftMargin=130 and topMargin=900-100-300=500.
		popupLayoutParams.leftMargin = rootLocation[0] - (int) offset;
		popupLayoutParams.topMargin = rootLocation[1] - offsetY - getView().getMeasuredHeight();

		popup.setLayoutParams(popupLayoutParams);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Hides the status bar while the popup is in the foreground. onPause posts the matching
		// restore event, so each hide is paired with a restore.
		bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 3));
	}

	@Override
	public void onPause() {
		super.onPause();

		bus.post(new RestoreStatusBarStateEvent());
	}
}
