/*
 * Turns incoming Intents into concrete notification objects and composes avatar icons for them.
 * Push Intents carry their type as a string extra and always yield some StingrayPushNotification,
 * falling back to MessageNotification. Local Intents carry an int type and yield null for types
 * without a subclass. The avatar helper draws the player's small avatar centred on a background
 * image and is shared by both notification base classes for their large icon.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.notification.gcm.PushNotification;
import ata.apekit.notification.local.LocalNotification;
import ata.stingray.R;
import ata.stingray.core.StingrayAssetManager;

import org.jetbrains.annotations.Nullable;

/**
 * Class that creates notifications for us.
 *
 */
public class NotificationFactory {

    /**
     * Private so the class is only used through its static methods.
     */
    private NotificationFactory() {

    }

    /**
     * Returns a push notification from an intent.
     * @param context
     * @param intent
     * @return
     */
    public static PushNotification pushNotification(final Context context, final Intent intent) {

        // Starts at MESSAGE (4), so an unusable type falls through to the default branch.
        int statusId = StingrayPushNotification.MESSAGE;

        try {
            // If the "type" extra is missing, getStringExtra gives null and parseInt throws, as it
            // does for text like "x"; either way statusId stays 4. A value of "2", for example,
            // gives statusId 2 and selects NewWallPostNotification.
            statusId = Integer.parseInt(intent.getStringExtra("type"));
        } catch (final Exception e) {

        }

        StingrayPushNotification note = null;

        switch (statusId) {
            case 1:
                note = new NewPrivateMessageNotification(context, intent);
                break;

            case 2:
                note = new NewWallPostNotification(context, intent);
                break;

            case 3:
                note = new NewFriendRequestNotification(context, intent);
                break;

            case 0:
                note = new NewFriendNotification(context, intent);
                break;

            case 6:
                note = new TurfTakeoverNotification(context, intent);
                break;

            // Any type without a case, including 4, 5 (ACHIEVEMENT) and unparsable input, becomes
            // a MessageNotification.
            default:
                note = new MessageNotification(context, intent);
            break;
        }

        return note;
    }

    /**
     * Returns a local notification from an intent, or null for an unknown type.
     * @param context
     * @param intent
     * @return
     */
    public static LocalNotification localNotification(final Context context, final Intent intent) {

        // Local types are an int extra, so a missing extra reads as 0 (TYPE_OTHER) and reaches the
        // default branch.
        final int notificationType = intent.getIntExtra("type", 0);

        StingrayLocalNotification localNotification = null;

        switch (notificationType) {
            case StingrayLocalNotification.TYPE_DRIVER_TRAINING_FINISHED:
                localNotification = new DriverTrainingFinishedNotification(context, intent);
                break;
            case StingrayLocalNotification.TYPE_CAR_PART_READY:
                localNotification = new CarPartReadyNotification(context, intent);
                break;
            case StingrayLocalNotification.TYPE_ENERGY_FULL:
                localNotification = new EnergyFullNotification(context, intent);
                break;
            // TYPE_OTHER, TYPE_REMINDER and any other value return null, and callers receive that
            // null.
            default:
                localNotification = null;
                break;
        }

        return localNotification;
    }

    @Nullable
    public static Bitmap avatar(final Context context, final StingrayAssetManager assetManager, final int avatarType, final int avatarId) {

        Bitmap finalImage = null;
        try {
            // Any exception from the lookup or the later drawing is caught below, so the method
            // returns null instead of throwing.
            final ApeBitmap drawable = assetManager.getAvatarBitmap(
                    avatarId,
                    avatarType,
                    StingrayAssetManager.AVATAR_SIZE.SMALL
            );
            final Bitmap avatarBitmap = drawable.getBitmap();
            final Bitmap background = BitmapFactory
                    .decodeResource(context.getResources(), R.drawable.profile_wall_avatar_bg);
            // The output is as large as the background, so the avatar is drawn inside the
            // background's bounds.
            final Bitmap bmOverlay = Bitmap.createBitmap(background.getWidth(),
                    background.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(background, 0, 0, null);
            // Center the avatar on the background
            final int w = (background.getWidth() - avatarBitmap.getWidth()) / 2;
            final int h = (background.getHeight() - avatarBitmap.getHeight()) / 2;
            // For example, a 100x100 background and a 60x60 avatar give w = h = 20. If the avatar
            // is larger than the background, the offsets go negative and its edges are clipped.
            canvas.drawBitmap(avatarBitmap, w, h, null);
            finalImage = bmOverlay;
            // The avatar pixels are already drawn into bmOverlay. finalImage is set before this
            // call, so a failure here still returns the composed image.
            drawable.recycle();
        } catch (final Exception e) {
            // Failures are only logged, and finalImage stays null unless composition had already
            // finished.
            Log.e(NotificationFactory.class.getCanonicalName(),
                    "Cannot load avatar for notification icon", e);
        }

        return finalImage;
    }

}
