package ata.stingray.app.fragments.profile;

/**
 * Popup for a skill already learned: tells the player the skill is in effect.
 */
public class ProfileSkillsPopupLearnedFragment extends ProfileSkillsPopupLearnFragment {
	public static final String TAG = ProfileSkillsPopupLearnedFragment.class.getCanonicalName();

	public static ProfileSkillsPopupLearnedFragment newInstance() {
		return new ProfileSkillsPopupLearnedFragment();
	}

	@Override
	protected String message() {
		return "<b>SKILL LEARNED</b><br>"
				+ "This skill is trained and already helps your driver.";
	}
}
