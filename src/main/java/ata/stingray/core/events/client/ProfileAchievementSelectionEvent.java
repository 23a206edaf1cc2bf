/*
 * Event carrying the profile achievement that was selected.
 */
package ata.stingray.core.events.client;

import ata.stingray.app.fragments.profile.ProfileAchievement;

public class ProfileAchievementSelectionEvent {
    public ProfileAchievement achievement;

    public ProfileAchievementSelectionEvent(ProfileAchievement achievement) {
        this.achievement = achievement;
    }
}
