/*
 * Push notification for a new friend, chosen by NotificationFactory for type 0. The other user's
 * id is read from the "other_user_id" extra and used as the notification id under a fixed tag. The
 * title is fixed and the body is the inherited message.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;

import ata.stingray.R;

import org.jetbrains.annotations.Nullable;

public class NewFriendNotification extends StingrayPushNotification {

    /**
     * Instantiates a new friend notification.
     * @param context
     * @param intent
     */
    public NewFriendNotification(final Context context, final Intent intent) {
        super(context, intent);
        // Defaults to 0 when the extra is absent, so such notifications all share id 0.
        this.otherUserId = intent.getIntExtra("other_user_id", 0);
    }

    @Override
    public int getType() {
        // Returns 0, the same value NotificationFactory switches on to build this class.
        return 0;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    public CharSequence getTitle() {
        return "New Friend!";
    }


    @Override
    public CharSequence getMessage() {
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

    @Override
    public String getNotificationTag() {
        return NOTIFICATION_TAG;
    }

    @Override
    public int getNotificationId() {
        // Keyed by the other user, so different new friends get different ids under one tag.
        return otherUserId;
    }

    private int otherUserId;

    public static final String NOTIFICATION_TAG = "friend_notification";
}
