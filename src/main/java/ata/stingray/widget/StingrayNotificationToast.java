/*
 * A toast-style notification row, owned by a ToastDialogFragment, that shows a ToastEvent's text
 * and optional action label and removes itself after DISPLAY_TIME. setup inflates and binds the
 * views, wires the click handlers and schedules animationRunnable on a UI handler. The runnable
 * waits until the fade window, then lowers every child's alpha over the last FADE_TIME ms at about
 * 30 frames a second, and finally calls onDestroyed. onDestroyed cancels the pending runnable and
 * hands the view back to the parent fragment; each of the three click handlers calls it too.
 */
package ata.stingray.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.app.App;
import ata.stingray.app.fragments.common.ToastDialogFragment;
import ata.stingray.core.events.client.ToastEvent;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;

import javax.inject.Inject;

public class StingrayNotificationToast extends LinearLayout {

    public static final String TAG = StingrayNotificationToast.class.getCanonicalName();

    /**
     * The fade covers the last 500 ms of the display time.
     */
    public static final int FADE_TIME = 500;

    /**
     * Total ms from setup to removal, fade included.
     */
    public static final int DISPLAY_TIME = 5000;

    /**
     * Delay in ms between fade frames, which is about 30 frames a second.
     */
    public static final int FRAME_LENGTH = 33;

    // time the message was received
    private long startTime;

    @InjectView(R.id.notification_icon_wrapper) FrameLayout iconWrapper;

    @InjectView(R.id.notification_icon) ImageView iconView;

    @InjectView(R.id.notification_text_wrapper) FrameLayout textWrapper;

    @InjectView(R.id.notification_text) TextView text;

    @InjectView(R.id.notification_go_btn_text) TextView goText;

    @InjectView(R.id.notification_go_btn) ImageButton goButton;

    @Inject Bus bus;

    /**
     * The owner notified on removal; onDestroyed sets it to null.
     */
    private ToastDialogFragment parent;

    // RELATED TO THE VISIBLE LIFECYCLE

    Handler handler = new Handler();

    Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // For example, 4700 ms after startTime, timeRemaining is 300, which falls inside the
            // 500 ms fade window.
            long timeRemaining = DISPLAY_TIME - (System.currentTimeMillis() - startTime);

            if (timeRemaining <= 0) {
                onDestroyed();
            }
            else if (timeRemaining <= FADE_TIME) {
                // With 300 ms left, this gives 300 / 500 = 0.6.
                float alpha = (float)timeRemaining / (float)FADE_TIME;
                setAlphaPre10(alpha);
                handler.postDelayed(animationRunnable, FRAME_LENGTH);
            }
            else {
                // Before the fade begins, the runnable sleeps until the fade starts instead of
                // polling.
                handler.postDelayed(animationRunnable, timeRemaining - FADE_TIME);
            }
        }
    };

    public StingrayNotificationToast(Context context, AttributeSet attrs, final ToastEvent ev, ToastDialogFragment parent) {
        super(context, attrs);
        setup(context, ev, parent);
    }

    public StingrayNotificationToast(Context context, final ToastEvent ev, ToastDialogFragment parent) {
        super(context);
        setup(context, ev, parent);
    }

    public void setup(Context context, final ToastEvent ev, ToastDialogFragment parent) {
        // inflate view
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // pass 'this' so attributes for layout_ subclass give layout params to this view
        inflater.inflate(R.layout.stingray_toast, this);

        // inject the view
        Views.inject(this);

        App app = (App)context.getApplicationContext();
        // Fills bus from the object graph. The cast requires the application object to be App.
        app.objectGraph().inject(this);

        this.parent = parent;

        text.setText(ev.getText());

        goButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The toast is dismissed first, and then the event's optional action runs.
                onDestroyed();
                if (ev.getCallback() != null) {
                    ev.getCallback().onAction();
                }
            }
        });
        textWrapper.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onDestroyed();
            }
        });
        iconWrapper.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onDestroyed();
            }
        });

        // Without a label, the layout's default text stays on the button.
        if (ev.getCallToActionLabel() != null) {
            goText.setText(ev.getCallToActionLabel());
        }

        // With the constants 5000 and 500, the first run comes at 4501 ms, when timeRemaining is
        // at most 499, so that run already sets a fade alpha.
        startTime = System.currentTimeMillis();
        // first wake-up is just after the fade begins
        handler.postDelayed(animationRunnable, DISPLAY_TIME - FADE_TIME + 1);
    }

    public void setAlphaPre10(float alpha) {
        // wrap into the 0-255 range
        int iAlpha = (int)(255.0f * alpha) % 256;
        // Each background, the image and both text colours get the same alpha, so the whole row
        // fades together.
        iconWrapper.getBackground().setAlpha(iAlpha);
        iconView.setAlpha(iAlpha);
        textWrapper.getBackground().setAlpha(iAlpha);
        text.setTextColor(text.getTextColors().withAlpha(iAlpha));
        goText.setTextColor(goText.getTextColors().withAlpha(iAlpha));
        goButton.getBackground().setAlpha(iAlpha);
    }

    public void onDestroyed() {
        // stop any pending animations
        handler.removeCallbacks(animationRunnable);

        // and go away
        parent.onToastDestroyed(this);
        // Drops the reference to the fragment after the view has been handed back.
        parent = null;
    }
}
