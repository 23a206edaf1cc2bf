/*
 * Push notification for a new wall post, created by NotificationFactory for type 2. The
 * constructor replaces the inherited message with the "post" extra, so the post text becomes the
 * body. The poster's id from "other_user_id" becomes the notification id.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;

import ata.stingray.R;

import org.jetbrains.annotations.Nullable;

public class NewWallPostNotification extends StingrayPushNotification {

    /**
     * Instantiates a wall post notification.
     * @param context
     * @param intent
     */
    public NewWallPostNotification(final Context context, final Intent intent) {
        super(context, intent);
        // Runs after the superclass constructor, so whatever message it set is replaced, and
        // becomes null if the Intent has no "post" extra.
        this.message = intent.getStringExtra("post");
        // Defaults to 0 when the extra is missing.
        this.otherUserId = intent.getIntExtra("other_user_id", 0);
    }

    @Override
    public int getType() {
        // Returns 2, the type NotificationFactory maps to this class.
        return 2;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    public CharSequence getTitle() {
        return "New Wall Post!";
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
        // Keyed by the posting user under the fixed tag.
        return otherUserId;
    }

    private int otherUserId;

    public static final String NOTIFICATION_TAG = "wall_post_notification";
}
