/*
 * Shared base for the game's GCM push notifications. It provides the launcher icon and a large
 * icon built from the player's saved avatar through NotificationFactory.avatar. The type constants
 * here sit alongside the literal types 0 to 3 that NotificationFactory maps to friend, message,
 * wall post and request subclasses.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import ata.apekit.notification.gcm.PushNotification;
import ata.stingray.R;
import ata.stingray.app.App;
import ata.stingray.core.StingrayAssetManager;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public abstract class StingrayPushNotification extends PushNotification {

    protected StingrayPushNotification(final Context context, final Intent intent) {
        super(context, intent);
    }

    @Nullable
    @Override
    public Bitmap getLargeIcon(final Context context) {
        // The asset manager is injected lazily on first use, since the constructor does not inject
        // it.
        if (assetManager == null) {
            ((App) context.getApplicationContext()).objectGraph().inject(this);
        }
        final SharedPreferences preferences
                = context.getSharedPreferences("avatar_preferences", 0);

        // Both values default to -1 when nothing is stored, and any failure while loading the
        // avatar leaves the large icon null.
        final int avatarType = preferences.getInt("current_avatar_type", -1);
        final int avatarId = preferences.getInt("current_avatar_id", -1);
        return NotificationFactory.avatar(context, assetManager, avatarType, avatarId);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_launcher;
    }

    @Inject
    StingrayAssetManager assetManager;

    /**
     * Push notification types.
     */
    public static final int MESSAGE = 4;
    /**
     * MESSAGE (4) is also the factory's fallback, and TURF_TAKEOVER (6) matches its case 6.
     * ACHIEVEMENT (5) has no case there, so it produces a MessageNotification.
     */
    public static final int TURF_TAKEOVER = 6;
    public static final int ACHIEVEMENT = 5;
}
