/*
 * Lets the viewer write a text post for a given user's wall and send it. onViewCreated reads the
 * wall owner id, binds the views and opens the soft keyboard on the input. onPostOnWall hides the
 * keyboard, checks the trimmed text and sends it through apeClient. The reply arrives as a
 * WallPostEvent, which either pops this screen off the back stack or makes the input usable again.
 * ProfileWallFragment handles the same WallPostEvent to update its list.
 */
package ata.stingray.app.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.clients.ApeClient;
import ata.apekit.events.WallPostEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.util.ViewOnTouchSoundEventListener;
import ata.stingray.widget.StyledEditText;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class ProfileWallPostFragment extends BaseFragment {

    public static final String ARG_WALL_OWNER_USER_ID = "arg_wall_owner_user_id";
    public static final String TAG = ProfileWallPostFragment.class.getCanonicalName();

    @InjectView(R.id.profile_wall_post_container)
    View container;
    @InjectView(R.id.profile_wall_post_input)
    StyledEditText postInput;
    @InjectView(R.id.profile_wall_post_post_btn)
    TextView postButton;

    private int userId;
    private InputMethodManager imm;

    @Inject
    CallbackCreator cbCreator;
    @Inject
    ApeClient apeClient;

    public static ProfileWallPostFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt(ARG_WALL_OWNER_USER_ID, userId);
        ProfileWallPostFragment fragment = new ProfileWallPostFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_wall_post, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userId = getArguments().getInt(ARG_WALL_OWNER_USER_ID);
        Views.inject(this, view);
        // Consumes every touch on the container, so touches do not reach views behind this screen.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        postInput.requestFocus();
        // Kept in a field because onPostOnWall uses it to hide the keyboard.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(postInput, InputMethodManager.SHOW_IMPLICIT);
        postButton.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, getString(R.string.button_forward_sound)));
    }

    @OnClick(R.id.profile_wall_post_post_btn)
    public void onPostOnWall() {
        // The input stays unfocusable while the post is sent. It becomes focusable again when
        // the check fails or the post is rejected.
        postInput.setFocusable(false);
        imm.hideSoftInputFromWindow(postInput.getWindowToken(), 0);

        bus.post(new StartAudioOneShotEvent("Forward_Button_Click"));
        // The checks use the trimmed text, and the trimmed text is what gets sent.
        String post = postInput.getText().toString().trim();
        if (sanityCheckPost(post)) {
            apeClient.postWallPost(userId, post, cbCreator.forEvent(WallPostEvent.class, true));
        } else {
            postInput.setFocusable(true);
            postInput.setFocusableInTouchMode(true);
            postInput.requestFocus();
        }
    }

    @Subscribe
    public void onWallPostEvent(WallPostEvent ev) {
        if (ev.error == null) {
            // On success this screen is closed and the wall underneath shows again.
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            // Only network errors show a toast. Any other error just makes the input usable again,
            // so the text can be edited and sent again.
            if (ev.error.isNetworkError()) {
                bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
            }
            postInput.setFocusable(true);
            postInput.setFocusableInTouchMode(true);
            postInput.requestFocus();
        }
    }

    /**
     * Accepts 1 to 255 characters of the trimmed text. For example, 256 characters are rejected as
     * too long and "   " is rejected as empty. Each rejection shows a notification and returns
     * false.
     */
    private boolean sanityCheckPost(String post) {
        if (post.length() > 255) {
            bus.post(new DisplayTransientNotification(R.drawable.notice_icon_default, "The wall post is too long"));
        } else if (post.length() == 0) {
            bus.post(new DisplayTransientNotification(R.drawable.notice_icon_default, "Empty message"));
        } else {
            return true;
        }
        return false;
    }
}
