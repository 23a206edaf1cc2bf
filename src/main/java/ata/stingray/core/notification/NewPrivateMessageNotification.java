/*
 * Push notification for a private message, created by NotificationFactory for type 1. The sender's
 * id comes from the "other_user_id" extra and becomes the notification id under a fixed tag. The
 * title is fixed and the body is the inherited message.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;

import ata.stingray.R;

import org.jetbrains.annotations.Nullable;

public class NewPrivateMessageNotification extends StingrayPushNotification {

    /**
     * Instantiates a private message notification.
     * @param context
     * @param intent
     */
    public NewPrivateMessageNotification(final Context context, final Intent intent) {
        super(context, intent);
        // Missing extra gives 0, so all messages without a sender id share notification id 0.
        this.otherUserId = intent.getIntExtra("other_user_id", 0);
    }

    @Override
    public int getType() {
        // Returns 1, the type NotificationFactory maps to this class.
        return 1;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    public CharSequence getTitle() {
        return "New Message!";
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
        // One id per sender, so messages from different users are keyed separately under the same
        // tag.
        return otherUserId;
    }

    private int otherUserId;

    public static final String NOTIFICATION_TAG = "private_message_notification";
}
