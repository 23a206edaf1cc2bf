package ata.apekit.services;

import android.content.Intent;

import javax.inject.Singleton;

/**
 * One shared instance holds the last launch intent and whether it has been handled.
 */
@Singleton
public class LaunchManager {
    private Intent lastLaunchIntent = null;
    private boolean isConsumed = false;

    /**
     * Still returns the intent after it is consumed; callers have to check isConsumed().
     */
    public Intent getLastLaunchIntent() {
        return lastLaunchIntent;
    }

    /*
     * Set the last launched intent to this intent and mark it as not yet consumed.
     */
    public void setLastLaunchIntent(Intent lastLaunchIntent) {
        this.lastLaunchIntent = lastLaunchIntent;
        isConsumed = false;
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    /*
     * Record that the most recent external Intent has been consumed.
     */
    public void consumeLaunchIntent() {
        isConsumed = true;
    }
}
