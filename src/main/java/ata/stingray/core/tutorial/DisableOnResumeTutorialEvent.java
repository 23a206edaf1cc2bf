/*
 * Bus event whose flag tells TutorialManager whether to skip auto-starting the tutorial on resume.
 */
package ata.stingray.core.tutorial;

public class DisableOnResumeTutorialEvent {
	public boolean disable;
	
	public DisableOnResumeTutorialEvent(boolean disable) {
		this.disable = disable;
	}
}
