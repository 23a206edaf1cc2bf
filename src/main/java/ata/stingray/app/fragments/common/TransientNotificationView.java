/*
 * A notification row that inflates its own layout, formats a message with an optional highlighted
 * part, and fades itself in or out over 200 ms. setMessage has to run before the row can be swiped
 * or tapped, because it installs the swipe-dismiss listener that hides the row or runs the tap
 * action.
 */
package ata.stingray.app.fragments.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.util.SwipeDismissTouchListener;

import butterknife.InjectView;
import butterknife.Views;

public class TransientNotificationView extends LinearLayout {
    public static final int TRANSITION_DURATION = 200;

    @InjectView(R.id.transient_notification_message) TextView messageView;
    @InjectView(R.id.transient_notification_hint)    TextView hintView;

    public TransientNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's views to this LinearLayout, so
        // Views.inject(this) can then find them by id.
        inflater.inflate(R.layout.view_transient_notification, this);
        Views.inject(this);
    }

    public void setMessage(int icon, String msg, String emphasize, final Runnable action) {
        if (emphasize != null) {
            // msg is a format string with one %s for the emphasized part: for msg "Got %s" and
            // emphasize "50", the text becomes Got <font color=#RRGGBB>50</font>, rendered by
            // Html.fromHtml. substring(3) drops the first three characters of the colour string,
            // which turns a #AARRGGBB value into the six hex digits the font tag uses.
            String format = "<font color=#%s>%s</font>";
            String em = String.format(format,
                    getResources().getString(R.color.stingray_green).substring(3),
                    emphasize
            );
            messageView.setText(Html.fromHtml(String.format(msg, em)));
        } else {
            // Without an emphasized part, msg is shown as plain text and is not used as a format
            // string.
            messageView.setText(msg);
        }

        // dismiss only via swipe-to-dismiss
        setOnTouchListener(new SwipeDismissTouchListener(this, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                // A swipe only hides this view; nothing else is told about it here.
                view.setVisibility(GONE);
            }

            @Override
            public void onClick(View view, Object token) {
                if (action != null) {
                    action.run();
                }
            }
        }));

        // The hint text is set only when a tap action exists; otherwise hintView keeps whatever
        // its layout gives it.
        if (action != null) {
            hintView.setText(getResources().getString(R.string.garage_parts_summary_dismiss_touch_hint_text));
        }

        messageView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(icon), null, null, null);
    }

    /**
     * Visibility turns VISIBLE when the fade starts, so the view shows from alpha 0 upward.
     */
    public void show() {
        ObjectAnimator fadein = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)
                .setDuration(TRANSITION_DURATION);
        fadein.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(VISIBLE);
            }
        });

        AnimatorSet transitionSet = new AnimatorSet();
        transitionSet.playTogether(fadein);
        transitionSet.start();
    }

    /**
     * After the 200 ms fade the view is set GONE and runnable is run unconditionally, so callers
     * must pass a non-null one.
     */
    public void hide(final Runnable runnable) {
        ObjectAnimator fadeout = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
                .setDuration(TRANSITION_DURATION);
        fadeout.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
                runnable.run();
            }
        });
        fadeout.start();
    }

    public Runnable denonate;
}
