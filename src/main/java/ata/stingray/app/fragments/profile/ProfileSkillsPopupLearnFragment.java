package ata.stingray.app.fragments.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ata.apekit.base.BaseFragment;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.widget.DarkSpeechBubbleView;

/**
 * Popup for a skill that can be learned: tells the player how learning a skill works.
 * Its button or a tap anywhere closes it. The learned and speed popups differ only in their message.
 */
public class ProfileSkillsPopupLearnFragment extends BaseFragment {
	public static final String TAG = ProfileSkillsPopupLearnFragment.class.getCanonicalName();

	public static ProfileSkillsPopupLearnFragment newInstance() {
		return new ProfileSkillsPopupLearnFragment();
	}

	protected String message() {
		return "<b>LEARN A SKILL</b><br>"
				+ "Train this skill to raise your driver's stats. Training takes a while to finish.";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(inflater.getContext());
		root.setBackgroundColor(Color.argb(128, 0, 0, 0));
		DarkSpeechBubbleView bubble = new DarkSpeechBubbleView(inflater.getContext(), null);
		bubble.setHtmlMessage(message());
		bubble.setButtonLabel(getString(android.R.string.ok));
		bubble.setAction(new Runnable() {
			@Override
			public void run() {
				getFragmentManager().popBackStack();
			}
		});
		root.addView(bubble, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Every touch is consumed, so nothing reaches the views underneath; a tap closes the popup.
		view.setOnTouchListener(new View.OnTouchListener() {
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
