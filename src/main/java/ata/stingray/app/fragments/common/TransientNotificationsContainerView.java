/*
 * Stacks short-lived notification views at the bottom of the screen, one under another, and
 * removes each of them either after a delay or on request. add builds a view, schedules its own
 * dismissal, appends it and records it in a queue. dismiss drops the view from the queue, cancels
 * its pending timer and removes the view only once its hide animation ends, posting an exit-sound
 * event on the bus at that point. setBus must therefore be called before any hide finishes.
 * Leaving the window dismisses everything still queued.
 */
package ata.stingray.app.fragments.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ata.apekit.events.media.StartAudioOneShotEvent;

import com.squareup.otto.Bus;

import java.util.LinkedList;
import java.util.Queue;

public class TransientNotificationsContainerView extends LinearLayout {

    private Bus bus;
    /**
     * Notifications still on screen, in the order they were added; dismissAll empties it from the
     * head.
     */
    private Queue<TransientNotificationView> notifications = new LinkedList<TransientNotificationView>();

    /**
     * Milliseconds, the unit postDelayed takes.
     */
    private static final int AUTO_DISMISS_DELAY = 4000;

    public TransientNotificationsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        setLayoutParams(lp);
        setOrientation(LinearLayout.VERTICAL);

    }

    public void setBus(Bus bus) {
        this.bus = bus;
    }

    public void add(int drawable, String bodyText, String highlightedText, Runnable clickRunnable) {

        // getHandler is null while the view is not attached to a window, and then the notification
        // is dropped without being shown.
        if (getHandler() != null) {
            final TransientNotificationView notification = new TransientNotificationView(getContext(), null);
            notification.setMessage(drawable, bodyText, highlightedText, clickRunnable);
            // The runnable is kept on the notification so dismiss can cancel this exact callback
            // through removeCallbacks.
            notification.denonate = new Runnable() {
                @Override
                public void run() {
                    dismiss(notification);
                }
            };
            getHandler().postDelayed(notification.denonate, AUTO_DISMISS_DELAY);
            // Keep hidden until show() runs
            notification.setVisibility(View.INVISIBLE);
            // An index of -1 is treated by addView as append, so the newest notification goes
            // last, at the bottom.
            addView(notification, -1);
            notifications.add(notification);
            notification.show();
        }

    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels each pending auto-dismiss and hides each notification as the container leaves
        // the window.
        dismissAll();
        super.onDetachedFromWindow();
    }

    public void dismiss(final TransientNotificationView notification) {

        // On a view already taken from the queue, such as one dismissAll has polled, remove finds
        // nothing and has no effect.
        notifications.remove(notification);

        if (getHandler() != null) {
            getHandler().removeCallbacks(notification.denonate);
        }

        // The view stays in the layout until the hide animation reports completion, so removal is
        // deferred to this callback.
        notification.hide(new Runnable() {
            @Override
            public void run() {
                bus.post(new StartAudioOneShotEvent("Transient_Notification_Exit_Anim"));
                removeView(notification);
            }
        });

    }

    public void dismissAll() {
        // poll takes the head off the queue, so the loop ends once every queued notification has
        // been handed to dismiss.
        TransientNotificationView notification = notifications.poll();
        while (notification != null) {
            dismiss(notification);
            notification = notifications.poll();
        }
    }

}
