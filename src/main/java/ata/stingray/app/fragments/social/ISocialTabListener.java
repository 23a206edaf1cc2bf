/*
 * Callback for a social tab fragment, telling it whether its page is the selected one.
 */
package ata.stingray.app.fragments.social;

public interface ISocialTabListener {
	public void onSocialTabChanged(boolean focused);
}
