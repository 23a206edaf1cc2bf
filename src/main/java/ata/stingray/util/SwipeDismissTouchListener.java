/*
 * Turns the touch stream of one view into a sideways drag. ACTION_DOWN records the start point and
 * opens a VelocityTracker. ACTION_MOVE decides once whether the gesture has become a swipe, then
 * moves and fades the view. ACTION_UP chooses between dismissing, springing back and clicking, and
 * ACTION_CANCEL springs back. The swiping flag and the tracker last only for one gesture and
 * reset() clears them, while the dismissing flag blocks all touches until the exit animation ends.
 */
package ata.stingray.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped sideways off screen. A swipe past half the view's width, or a fast fling
 * that way, dismisses it; a shorter swipe springs back; a touch that never turns into a swipe is a
 * click. The view is put back in place after onDismiss, so it can be shown again.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);

        void onClick(View view, Object token);
    }

    /**
     * Duration in milliseconds of both the dismiss animation and the spring-back animation.
     */
    private static final long ANIMATION_TIME = 200;

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private float downX;
    private float downY;
    private boolean swiping;
    private boolean dismissing;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        ViewConfiguration config = ViewConfiguration.get(view.getContext());
        touchSlop = config.getScaledTouchSlop();
        // The fling threshold is sixteen times the platform minimum, so only a clearly fast flick
        // dismisses a swipe shorter than half the view's width.
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the exit animation runs, every event is consumed and ignored, so a new touch
        // cannot start a second drag on a view that is leaving.
        if (dismissing) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                swiping = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;

            case MotionEvent.ACTION_MOVE: {
                // With no tracker, this gesture's ACTION_DOWN was not seen here, so the event is
                // declined.
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // A swipe starts only when the horizontal distance passes the slop, outweighs the
                // vertical distance, and the callbacks allow it. For example, with a slop of 16, a
                // move of (20, 5) starts a swipe and (20, 25) does not. Once swiping is set, it
                // stays set for the rest of the gesture.
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX)
                        && callbacks.canDismiss(token)) {
                    swiping = true;
                    if (view.getParent() != null) {
                        // Stops a scrolling parent from taking over the gesture once it is clearly
                        // sideways.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    // The width is at least 1, so an unmeasured view does not divide by zero.
                    // Alpha falls linearly with distance: on a 400 px view, a 100 px drag gives
                    // 0.75, and 400 px or more gives 0.
                    int width = Math.max(view.getWidth(), 1);
                    view.setTranslationX(deltaX);
                    view.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / width));
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                if (swiping) {
                    // Velocity in pixels per second, capped at the platform maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocityX = velocityTracker.getXVelocity();
                    // The view is dismissed past half its width, or on a fast enough fling in the
                    // same direction as the drag. For example, a 100 px drag on a 400 px view that
                    // is flung back toward its start springs back, however fast.
                    boolean dismiss = Math.abs(deltaX) > view.getWidth() / 2f
                            || (Math.abs(velocityX) >= minFlingVelocity && Math.signum(velocityX) == Math.signum(deltaX));
                    if (dismiss) {
                        // The direction follows the drag; a zero distance counts as right.
                        dismiss(deltaX >= 0 ? 1 : -1);
                    } else {
                        settleBack();
                    }
                } else if (Math.abs(deltaX) <= touchSlop && Math.abs(event.getRawY() - downY) <= touchSlop) {
                    callbacks.onClick(view, token);
                }
                reset();
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    settleBack();
                }
                reset();
                return true;

            default:
                return false;
        }
    }

    private void dismiss(int direction) {
        dismissing = true;
        view.animate()
                .translationX(direction * view.getWidth())
                .alpha(0f)
                .setDuration(ANIMATION_TIME)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Cleared first so that later animations on the view's shared animator do
                        // not reach this callback again.
                        view.animate().setListener(null);
                        callbacks.onDismiss(view, token);
                        // The view is restored only after onDismiss, so the callback still sees it
                        // offscreen and transparent.
                        view.setTranslationX(0f);
                        view.setAlpha(1f);
                        dismissing = false;
                    }
                });
    }

    private void settleBack() {
        view.animate().translationX(0f).alpha(1f).setDuration(ANIMATION_TIME).setListener(null);
    }

    private void reset() {
        // Nulling the tracker makes a later ACTION_MOVE or ACTION_UP without an ACTION_DOWN be
        // declined.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
    }
}
