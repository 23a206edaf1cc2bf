/*
 * Hosts a stack of notification toasts in a dialog whose background fades in over 200 ms when the
 * view is created and fades out once the last toast is gone. Both fades are Runnables reposted on
 * a Handler every 30 ms. Each frame computes alpha from the time elapsed since animationStartTime
 * and passes it to setAlphaPre10, which applies it to the background, the buttons and every toast.
 * When the fade-out completes, a ToastDialogCloseEvent is posted on the bus.
 */
package ata.stingray.app.fragments.common;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ata.stingray.R;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.ToastDialogCloseEvent;
import ata.stingray.widget.StingrayNotificationToast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.List;

/**
 * A dialog fragment that shows transient notification toasts.
 */
public class ToastDialogFragment extends BaseStyledDialogFragment {
    public static String TAG = ToastDialogFragment.class.getCanonicalName();

    public static final String ARG_TOASTS = "arg_toasts";

    private static final int ANIMATION_FRAME = 30;
    private static final int ANIMATION_LENGTH = 200;

    /**
     * Shared by fadeIn and fadeOut; it is reset just before either is posted so elapsed time
     * starts at zero.
     */
    private long animationStartTime;
    private float alpha;
    private boolean needAHint = true;

    private List<StingrayNotificationToast> toasts = new LinkedList<>();

    @InjectView(R.id.toast_fragment_container)          FrameLayout toastBackground;
    @InjectView(R.id.toast_entry_container)             LinearLayout toaster;
    @InjectView(R.id.toast_entry_clear_btn)             ImageButton clearBtn;
    @InjectView(R.id.toast_entry_hint_img)              ImageButton hintImg;

    public static ToastDialogFragment newInstance() {
        return new ToastDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_toast_notifications, null);
    }

    private Handler handler = new Handler();

    /**
     * Runs about every 30 ms. At 90 ms elapsed, alpha is 90/200 = 0.45, which setAlphaPre10 turns
     * into 114. Past 200 ms it pins alpha to 1 and stops reposting.
     */
    private Runnable fadeIn = new Runnable() {
        @Override
        public void run() {
            long timeDiff = System.currentTimeMillis() - animationStartTime;
            if (timeDiff < ANIMATION_LENGTH) {
                alpha = timeDiff / (float) ANIMATION_LENGTH;
                handler.postDelayed(fadeIn, ANIMATION_FRAME);
            } else {
                alpha = 1.f;
            }

            setAlphaPre10(alpha);
        }
    };

    /**
     * Mirrors fadeIn, going from 1 down to 0. The close event is posted once, on the frame that
     * reaches the end, so listeners only hear of it after the dialog has fully faded.
     */
    private Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            long timeDiff = System.currentTimeMillis() - animationStartTime;
            if (timeDiff < ANIMATION_LENGTH) {
                alpha = 1.f - timeDiff / (float) ANIMATION_LENGTH;
                handler.postDelayed(fadeOut, ANIMATION_FRAME);
            } else {
                alpha = 0.f;
                bus.post(new ToastDialogCloseEvent());
            }

            setAlphaPre10(alpha);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);


        // Starts fully transparent and applies that at once, so the dialog does not show at full
        // opacity before the first fadeIn frame runs.
        animationStartTime = System.currentTimeMillis();
        alpha = 0.f;
        handler.post(fadeIn);
        setAlphaPre10(alpha);
    }

    @OnClick({R.id.toast_entry_clear_btn, R.id.toast_entry_hint_img})
    public void onClear() {
        needAHint = false;
        hintImg.setVisibility(View.INVISIBLE);
        // A copy is iterated so the loop is unaffected if destroying a toast leads to
        // onToastDestroyed removing it from toasts.
        List<StingrayNotificationToast> toastsCopy = new LinkedList<>(toasts);
        for (StingrayNotificationToast toast : toastsCopy) {
            toast.onDestroyed();
        }
    }

    /**
     * Needs the view to exist, since toaster is only injected in onViewCreated.
     */
    public void addToast(StingrayNotificationToast toast) {
        toasts.add(toast);
        toaster.addView(toast);
    }

    public void onToastDestroyed(StingrayNotificationToast toast) {
        toasts.remove(toast);
        toaster.removeView(toast);

        // Once the list is empty, whether through onClear or individual removals, the fade-out
        // starts from the current time.
        if (toasts.size() <= 0) {
            animationStartTime = System.currentTimeMillis();
            handler.post(fadeOut);
        }
    }

    private void setAlphaPre10(final float alpha) {
        // Maps 0..1 onto the 0..255 range that Drawable.setAlpha takes; alpha 1 gives 255.
        final int iAlpha = (int)(255*alpha) % 256;
        toastBackground.getBackground().setAlpha(iAlpha);
        clearBtn.getBackground().setAlpha(iAlpha);
        hintImg.getBackground().setAlpha(iAlpha);
        for (StingrayNotificationToast toast : toasts) {
            // Toasts receive the unscaled float and apply it themselves.
            toast.setAlphaPre10(alpha);
        }
    }

    /**
     * Closes the dialog at once on a DismissAllDialogsEvent, without waiting for the fade-out.
     */
    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        dismiss();
    }
}
