/*
 * Push notification for an incoming friend request, chosen by NotificationFactory for type 3. It
 * keeps the superclass state as is, adds a fixed title, and returns the inherited message as the
 * body. Unlike the other friend and message types, it reads no user id from the Intent.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;

import ata.stingray.R;

import org.jetbrains.annotations.Nullable;

public class NewFriendRequestNotification extends StingrayPushNotification {

    /**
     * Instantiates a friend request notification.
     * @param context
     * @param intent
     */
    public NewFriendRequestNotification(final Context context, final Intent intent) {
        super(context, intent);
    }

    @Override
    public int getType() {
        // Returns 3, which matches the case in NotificationFactory that creates this class.
        return 3;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    public CharSequence getTitle() {
        return "Friend Request!";
    }


    @Override
    public CharSequence getMessage() {
        // Returns the inherited message field without changes.
        return message;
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

    public static final String NOTIFICATION_TAG = "friend_request_notification";
}
