/*
 * Builds its layout in code: a full-screen LoadingView with a centred white status line pinned to
 * the bottom above it. onResume starts the spinner each time the fragment comes back.
 * onUpdateMessage, called through the Otto bus, sets the text and stops the spinner. Which of the
 * two ran last decides whether the player sees progress or the last message.
 */
package ata.stingray.app.fragments.auth;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ata.apekit.base.BaseFragment;
import ata.stingray.widget.LoadingView;
import ata.stingray.widget.StyledTextView;

import com.squareup.otto.Subscribe;

/**
 * Shown while the login runs: a spinner and a status line. An UpdateMessageEvent (for example the
 * error of a failed login) replaces the status line and stops the spinner until the next resume
 * starts a new attempt.
 */
public class LoadingFragment extends BaseFragment {

    /**
     * Immutable event carrying the status text; posted on the bus, it reaches onUpdateMessage.
     */
    public static class UpdateMessageEvent {
        public final String message;

        public UpdateMessageEvent(String message) {
            this.message = message;
        }
    }

    private StyledTextView messageView;
    private LoadingView loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        loadingView = new LoadingView(context, null);
        // Added first so that the message view, added after it, draws on top.
        root.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        messageView = new StyledTextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setGravity(Gravity.CENTER);
        // 32dp converted to pixels for the current screen, for example 64 pixels at density 2.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                context.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        messageParams.setMargins(margin, margin, margin, margin);
        root.addView(messageView, messageParams);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadingView.show(false);
    }

    @Subscribe
    public void onUpdateMessage(UpdateMessageEvent ev) {
        // Relies on onCreateView having run, since messageView and loadingView are only set there.
        messageView.setText(ev.message);
        loadingView.hide(false);
    }
}
