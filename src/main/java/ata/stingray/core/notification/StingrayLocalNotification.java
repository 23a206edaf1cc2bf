/*
 * Shared base for the game's scheduled local notifications. It supplies the launcher icon and a
 * large icon built from the player's current avatar. It also points the serialized Intent at
 * StingrayLocalNotificationBroadcastReceiver. Subclasses are built from a message and date when
 * scheduled, and from a Context and Intent when the broadcast arrives. The TYPE_ constants are the
 * values NotificationFactory.localNotification switches on.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import ata.apekit.notification.local.LocalNotification;
import ata.stingray.R;
import ata.stingray.app.App;
import ata.stingray.core.StingrayAssetManager;

import java.util.Date;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for the game's local notifications.
 *
 */
public abstract class StingrayLocalNotification extends LocalNotification {

    protected StingrayLocalNotification(final Context context, final Intent intent) {
        super(context, intent);
    }

    protected StingrayLocalNotification(final String message, final Date date) {
        super(message, date);

    }

    @Nullable
    @Override
    public Bitmap getLargeIcon(final Context context) {

        // Neither constructor injects, so the asset manager is injected on the first call and
        // reused afterwards.
        if (assetManager == null) {
            ((App) context.getApplicationContext()).objectGraph().inject(this);
        }
        final SharedPreferences preferences
                = context.getSharedPreferences("avatar_preferences", 0);

        // Both values are -1 when no avatar has been saved. They are passed through as is, and any
        // loading failure gives a null large icon.
        final int avatarType = preferences.getInt("current_avatar_type", -1);
        final int avatarId = preferences.getInt("current_avatar_id", -1);
        return NotificationFactory.avatar(context, assetManager, avatarType, avatarId);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    public Intent toIntent() {
        final Intent intent = super.toIntent();
        // The explicit component makes the fired broadcast go to this app's receiver, which hands
        // it to StingrayLocalNotificationIntentService.
        intent.setClassName("ata.stingray", "ata.stingray.core.notification.StingrayLocalNotificationBroadcastReceiver");
        return intent;
    }

    @Inject
    StingrayAssetManager assetManager;

    /**
     * Only TYPE_ENERGY_FULL, TYPE_CAR_PART_READY and TYPE_DRIVER_TRAINING_FINISHED have a case in
     * NotificationFactory.localNotification. Intents carrying TYPE_OTHER or TYPE_REMINDER
     * therefore produce null.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_REMINDER = -1;
    public static final int TYPE_ENERGY_FULL = -2;
    public static final int TYPE_CAR_PART_READY = -3;
    public static final int TYPE_DRIVER_TRAINING_FINISHED = -4;
}
