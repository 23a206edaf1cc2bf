/*
 * Fallback push notification for messages whose type is 4 or cannot be matched by
 * NotificationFactory. The title is the app's own label rather than a fixed string, and the body
 * is the inherited message field. It reads an "intent_uri" extra but returns no Intent to open.
 */
package ata.stingray.core.notification;

import android.content.Context;
import android.content.Intent;

import ata.stingray.R;

import org.jetbrains.annotations.Nullable;

public class MessageNotification extends StingrayPushNotification {

    private final String intentUri;
    private String title;

    /**
     * Instantiates a message notification.
     * @param context
     * @param intent
     */
    public MessageNotification(final Context context, final Intent intent) {
        super(context, intent);
        this.intentUri = intent.getStringExtra("intent_uri");
        // Resolves the application's label resource, so the title is the app's name as shown by
        // the launcher.
        this.title = context.getString(context.getApplicationInfo().labelRes);
    }

    @Override
    public int getType() {
        // MESSAGE is also the type NotificationFactory falls back to when the type extra is
        // missing or does not parse.
        return StingrayPushNotification.MESSAGE;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_launcher;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }


    @Override
    public CharSequence getMessage() {
        // Returns the inherited message field unchanged.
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

    public static final String NOTIFICATION_TAG = "message_notification";
}
