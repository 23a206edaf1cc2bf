/*
 * Local notification saying a driver's training is done. It is created from a Driver and date when
 * scheduled, and from an Intent when the broadcast fires. The driver id is written by toIntent as
 * the "driver_id" extra and the data path, is read back by the Intent constructor, and serves as
 * the notification id.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.stingray.core.resources.Driver;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A notification saying that a driver's training has finished.
 *
 */
public class DriverTrainingFinishedNotification extends StingrayLocalNotification {

    public static final String ACTION = "ata.stingray.DRIVER_TRAINING_FINISHED_NOTIFICATION";

    private int driverId = 0;

    /**
     * Public for broadcast receiver instantiation
     *
     * @param context
     * @param intent
     */
    public DriverTrainingFinishedNotification(final Context context, final Intent intent) {
        super(context, intent);
        // Falls back to 0 when the extra is missing, matching the field's starting value.
        this.driverId = intent.getIntExtra("driver_id", 0);
    }

    public DriverTrainingFinishedNotification(final Driver driver, final Date date) {
        // Uses the fixed MESSAGE text, so the driver only affects the id and not the wording.
        super(MESSAGE, date);
        this.driverId = driver.id;
    }

    @Override
    public int getType() {
        return StingrayLocalNotification.TYPE_DRIVER_TRAINING_FINISHED;
    }

    @Override
    public CharSequence getTitle() {
        return TITLE;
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

    @Override
    public Intent toIntent() {
        final Intent intent = super.toIntent();
        intent.putExtra("driver_id", driverId);
        // The data path makes Intents for different drivers differ under Intent.filterEquals,
        // which ignores extras.
        intent.setData(new Uri.Builder().path(Integer.toString(driverId)).build());
        return intent;
    }

    @Override
    public String getNotificationTag() {
        return NOTIFICATION_TAG;
    }

    @Override
    public int getNotificationId() {
        // The id is the driver's id, so each driver has a distinct id under the same tag.
        return driverId;
    }

    public static final String NOTIFICATION_TAG = "training_notification";
    private static final String TITLE = "Training Finished!";
    private static final String MESSAGE = "Your skills have improved! Go race!";

}
