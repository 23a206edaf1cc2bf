/*
 * Checks TransientNotificationsContainerView's touch handling inside a bare Robolectric activity.
 * One notification is added with a Runnable and the main looper is idled so that it lays out;
 * touch then builds single-pointer events at a given x. A tap must run the action once and leave
 * the view visible, and a sideways swipe must hide it without running the action again.
 */
package ata.stingray.app.fragments.common;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ata.stingray.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransientNotificationsContainerViewTest {

    /**
     * A tap on a transient notification runs its action; a sideways swipe dismisses it.
     */
    @Test
    public void tapRunsTheActionAndSwipeDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TransientNotificationsContainerView container = new TransientNotificationsContainerView(activity, null);
        activity.setContentView(container);
        // A one-element array lets the anonymous Runnable raise a count held by a final local.
        final int[] clicks = {0};
        container.add(R.drawable.arrow, "Part ready", null, new Runnable() {
            @Override
            public void run() {
                clicks[0]++;
            }
        });
        // Idling lets layout run; without a width, the swipe distance below would be 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        View notification = container.getChildAt(0);
        assertTrue(notification.getWidth() > 0);

        touch(notification, MotionEvent.ACTION_DOWN, 10);
        touch(notification, MotionEvent.ACTION_UP, 10);
        assertEquals(1, clicks[0]);
        assertEquals(View.VISIBLE, notification.getVisibility());

        // For example, a 400 px wide notification is swiped 300 px, in two moves of 150 px each.
        float far = notification.getWidth() * 0.75f;
        touch(notification, MotionEvent.ACTION_DOWN, 10);
        touch(notification, MotionEvent.ACTION_MOVE, 10 + far / 2);
        touch(notification, MotionEvent.ACTION_MOVE, 10 + far);
        touch(notification, MotionEvent.ACTION_UP, 10 + far);
        // Time is idled before visibility is read, so any dismissal posted to the main looper can
        // finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, clicks[0]);
        assertEquals(View.GONE, notification.getVisibility());
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are both now, y is fixed at 5 and meta state is 0; the event is
        // recycled because obtain takes it from a shared pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 5, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
