/*
 * Shows a dialog in which the player writes a post for another user's wall after a race, then
 * sends it or skips. newInstance puts the wall owner's id in the arguments, onViewCreated reads it
 * and binds the views, and onResume focuses the input and forces the keyboard open. A post is
 * checked locally and sent through apeClient. Its result comes back over the bus as a
 * WallPostEvent that either closes the dialog or hands the input back for editing. Closing by any
 * path reports once to an optional listener.
 */
package ata.stingray.app.fragments.turf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.clients.ApeClient;
import ata.apekit.events.WallPostEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.util.ViewOnTouchSoundEventListener;
import ata.stingray.widget.StyledEditText;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class RaceResultWallPostFragment extends BaseStyledDialogFragment {

    public static final String TAG = RaceResultWallPostFragment.class.getCanonicalName();

    public static final String ARG_WALL_OWNER_USER_ID = "arg_wall_owner_user_id";

    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject CallbackCreator cbCreator;
    @Inject ApeClient apeClient;

    @InjectView(R.id.race_result_wall_post_container) View container;
    @InjectView(R.id.race_result_wall_post_avatar) ImageView avatarView;
    @InjectView(R.id.race_result_wall_post_input) StyledEditText postInput;
    @InjectView(R.id.race_result_wall_post_post_btn) TextView postButton;
    @InjectView(R.id.race_result_wall_post_skip_btn) TextView skipButton;

    /**
     * Optional observer set through setListener; onDismiss or onCancel notifies it and then nulls
     * it, so it hears from this dialog at most once.
     */
    protected RaceResultWallPostDialogFragmentDismissListener listener;

    private ApeBitmap avatarBitmap = null;
    private int userId;
    /**
     * Fetched in onResume and read in onPostOnWall to hide the keyboard.
     */
    private InputMethodManager imm;

    public static RaceResultWallPostFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt(ARG_WALL_OWNER_USER_ID, userId);
        RaceResultWallPostFragment fragment = new RaceResultWallPostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_race_result_wall_post, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userId = getArguments().getInt(ARG_WALL_OWNER_USER_ID);

        Views.inject(this, view);

        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;    // BLOCK input to all views behind this view
            }
        });

        postButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus,
                getString(R.string.button_forward_sound)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested before the keyboard is shown so the forced keyboard types into
        // postInput.
        postInput.requestFocus();
        imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(postInput, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listener != null) {
            listener = null;
        }
    }

    @OnClick(R.id.race_result_wall_post_post_btn)
    public void onPostOnWall() {

        // Focus is taken away while the post is checked and sent, and given back when the text is
        // rejected or the server refuses the post, so the player can edit it.
        postInput.setFocusable(false);
        imm.hideSoftInputFromWindow(postInput.getWindowToken(), 0);
        bus.post(new StartAudioOneShotEvent("Forward_Button_Click"));
        // Trimming makes whitespace-only text empty, so "   " is rejected as an empty message and
        // "  hi  " is sent as "hi".
        String post = postInput.getText().toString().trim();
        if (sanityCheckPost(post)) {
            // The callback turns the server reply into a WallPostEvent on the bus, which
            // onWallPostEvent handles.
            apeClient.postWallPost(userId, post, cbCreator.forEvent(WallPostEvent.class, true));
        }
        else {
            // setFocusable(false) also clears focusable-in-touch-mode, so both flags are restored
            // before focus is requested again.
            postInput.setFocusable(true);
            postInput.setFocusableInTouchMode(true);
            postInput.requestFocus();
        }
    }

    @OnClick(R.id.race_result_wall_post_skip_btn)
    public void onSkipTrashTalk() {
        dismiss();
    }

    /**
     * Success closes the dialog. A network error also shows a no-connection toast, other errors
     * show nothing here, and every error makes the input editable again.
     */
    @Subscribe
    public void onWallPostEvent(final WallPostEvent ev) {
        if (ev.error == null) {
            dismiss();

        } else if (ev.error.isNetworkError()) {
            bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
        }
        if (ev.error != null) {
            postInput.setFocusable(true);
            postInput.setFocusableInTouchMode(true);
            postInput.requestFocus();
        }
    }

    /**
     * Length is counted after trimming: 255 characters pass, 256 fail with a too-long notice, and
     * 0 fails with an empty-message notice, each posted to the bus.
     */
    private boolean sanityCheckPost(final String post) {
        boolean canPost = true;
        if (post.length() > 255) {
            bus.post(new DisplayTransientNotification(R.drawable.notice_icon_default, "The wall post is too long"));
            canPost = false;
        } else if (post.length() == 0) {
            bus.post(new DisplayTransientNotification(R.drawable.notice_icon_default, "Empty message"));
            canPost = false;
        }

        return canPost;
    }

    /**
     * dismiss() calls from skip, from success or from DismissAllDialogsEvent end here, as does a
     * cancel. Whichever of this and onCancel runs first while a listener is set is the only one to
     * call it.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
            listener = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
            listener = null;
        }
    }

    /**
     * The listener lives only in this field, not in the arguments, so it is not brought back if
     * the fragment is recreated.
     */
    public void setListener(final RaceResultWallPostDialogFragmentDismissListener listener) {
        this.listener = listener;
    }

    public interface RaceResultWallPostDialogFragmentDismissListener {
        public void onDismiss();
        public void onCancel();
    }

    /**
     * Closes this dialog whenever a DismissAllDialogsEvent is posted; the listener is still told
     * through onDismiss.
     */
    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        dismiss();
    }
}
