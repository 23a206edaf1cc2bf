package ata.stingray.app.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.stingray.R;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;

/**
 * Popup for a skill already learned: tells the player the skill is in effect.
 * A tap anywhere closes it.
 */
public class ProfileSkillsPopupLearnedFragment extends BaseFragment {
	public static final String TAG = ProfileSkillsPopupLearnedFragment.class.getCanonicalName();

	public static ProfileSkillsPopupLearnedFragment newInstance() {
		return new ProfileSkillsPopupLearnedFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_skills_popup, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((TextView) view.findViewById(R.id.profile_skills_popup_title)).setText(R.string.profile_skills_popup_learned_title);
		((TextView) view.findViewById(R.id.profile_skills_popup_message)).setText(R.string.profile_skills_popup_learned_message);

		view.findViewById(R.id.profile_skills_popup_container).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getFragmentManager().popBackStack();
				}
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 3));
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.post(new RestoreStatusBarStateEvent());
	}
}
