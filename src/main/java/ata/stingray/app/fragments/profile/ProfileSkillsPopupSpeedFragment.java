package ata.stingray.app.fragments.profile;

/**
 * Popup for a skill being trained: tells the player the training is still running.
 */
public class ProfileSkillsPopupSpeedFragment extends ProfileSkillsPopupLearnFragment {
	public static final String TAG = ProfileSkillsPopupSpeedFragment.class.getCanonicalName();

	@Override
	protected String message() {
		return "<b>TRAINING</b><br>"
				+ "This skill is still being trained. The timer shows the time left.";
	}
}
