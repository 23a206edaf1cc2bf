package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A notification saying that a user's energy is full.
 *
 */
public class EnergyFullNotification extends StingrayLocalNotification {

    public static final String ACTION = "ata.stingray.ENERGY_FULL_NOTIFICATION";

    /**
     * Public for broadcast receiver instantiation
     *
     * @param context
     * @param intent
     */
    public EnergyFullNotification(final Context context, final Intent intent) {
        super(context, intent);
    }

    public EnergyFullNotification(final Date date) {
        super(MESSAGE, date);
    }

    @Override
    public int getType() {
        return StingrayLocalNotification.TYPE_ENERGY_FULL;
    }

    @Override
    public CharSequence getTitle() {
        return "Energy Full!";
    }

    @Override
    public String getPrefString() {
        return NOTIFICATION_TAG;
    }

    @Nullable
    @Override
    public Intent getIntent(final Context context) {
        return null;
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    /**
     * There is only one energy full notification, and it has the latest date.
     * @return
     */
    @Override
    public Date getDate() {
        // Returns the current time on every call, ignoring the date given to the constructor.
        return new Date();
    }

    @Override
    public String getNotificationTag() {
        return NOTIFICATION_TAG;
    }

    @Override
    public int getNotificationId() {
        // A fixed id with a fixed tag means there is at most one energy full notification shown; a
        // newer one replaces it.
        return 0;
    }

    public static final String NOTIFICATION_TAG = "regen_notification";
    private static final String MESSAGE = "Gas tank's full! You’re ready to race!";
}
