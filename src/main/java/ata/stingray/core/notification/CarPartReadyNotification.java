/*
 * Local notification announcing that a car part is finished. It is built from a Part and its
 * PartCategory when scheduled, and rebuilt from an Intent when the broadcast arrives. The part id
 * is carried in two places: the "part_id" extra and the Intent's data path. The same id is
 * returned as the notification id, under a fixed tag.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A notification saying that a car part is ready for use.
 *
 */
public class CarPartReadyNotification extends StingrayLocalNotification {

    /**
     * Action string returned by getAction for this notification's Intents.
     */
    public static final String ACTION = "ata.stingray.CAR_PART_READY_NOTIFICATION";

    /**
     * Stays 0 when the Intent has no "part_id" extra.
     */
    private int partId = 0;

    /**
     * Public for broadcast receiver instantiation
     *
     * @param context
     * @param intent
     */
    public CarPartReadyNotification(final Context context, final Intent intent) {
        super(context, intent);
        // Reads back the extra written by toIntent, with 0 as the fallback when it is absent.
        this.partId = intent.getIntExtra("part_id", 0);
    }

    public CarPartReadyNotification(final Part part, PartCategory category, final Date date) {
        // For example, subCategory "Engine" and model "V8" produce "Your Engine - V8 is now
        // complete!".
        super("Your " + category.subCategory + " - " + part.model + " is now complete!", date);
        this.partId = part.id;
    }

    @Override
    public int getType() {
        return StingrayLocalNotification.TYPE_CAR_PART_READY;
    }

    @Override
    public CharSequence getTitle() {
        return "Upgrade Ready!";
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
        intent.putExtra("part_id", partId);
        // Intent.filterEquals ignores extras, so giving each part id its own data path makes
        // Intents for different parts compare as different.
        intent.setData(new Uri.Builder().path(Integer.toString(partId)).build());
        return intent;
    }

    @Override
    public String getNotificationTag() {
        return NOTIFICATION_TAG;
    }

    @Override
    public int getNotificationId() {
        // Together with the fixed tag, the part id separates one part's notification from
        // another's.
        return partId;
    }

    public static final String NOTIFICATION_TAG = "car_part_ready_notification";

}
