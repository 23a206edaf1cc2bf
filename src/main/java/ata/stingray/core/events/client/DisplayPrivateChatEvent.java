package ata.stingray.core.events.client;

import android.support.v4.app.Fragment;

/**
 * Triggered when we want to show the private chat overlay
 */
public class DisplayPrivateChatEvent {

    public Fragment messagingFragment;

    /**
     * Carries the support-library Fragment instance itself for the handler to show.
     */
    public DisplayPrivateChatEvent(Fragment messagingFragment) {
        this.messagingFragment = messagingFragment;
    }

}
