/*
 * Shows the avatar picker from ProfileAvatarFragment as a tutorial step, greeting the user by the
 * name given to newInstance. onSelect sends the avatar on the pager's current page to the server
 * as the initial avatar and disables the select button until an AvatarChangedEvent arrives on the
 * bus. On an error-free event it posts events that show loading and finish the tutorial.
 */
package ata.stingray.app.fragments.tutorial;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.profile.ProfileAvatarFragment;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.TutorialFinishedEvent;
import ata.stingray.core.events.server.user.AvatarChangedEvent;
import ata.stingray.widget.NPCView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class RegistrationAvatarFragment extends ProfileAvatarFragment implements ViewPager.OnPageChangeListener {

    public static final String TAG = RegistrationAvatarFragment.class.getCanonicalName();
    public static final String ARG_USERNAME = "arg_username";

    protected String username;

    @Inject
    StingrayClient stingrayClient;
    @Inject CallbackCreator cbCreator;

    @InjectView(R.id.registration_avatar_npc)
    NPCView mNpc;

    /**
     * The name goes into the arguments bundle, which Android keeps when it re-creates the
     * fragment, and onCreate reads it back.
     */
    public static RegistrationAvatarFragment newInstance(String username) {
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        RegistrationAvatarFragment fragment = new RegistrationAvatarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            username = getArguments().getString(ARG_USERNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_avatar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection happens after the parent's onViewCreated and before showNPC, which needs mNpc.
        Views.inject(this, view);

        showNPC();
    }

    @Override
    @OnClick(R.id.profile_avatar_select_btn)
    public void onSelect() {
        int selectedPos = viewPager.getCurrentItem();
        // The avatar id comes from the adapter at the pager's current page index.
        stingrayClient.setInitialAvatar(0,
                tabsAdapter.getAvatarId(selectedPos),
                cbCreator.forEvent(AvatarChangedEvent.class));
        selectBtn.setEnabled(false);
    }

    @Override
    @Subscribe
    public void onAvatarChangedEvent(AvatarChangedEvent ev) {
        // The button is re-enabled even when the event carries an error, so a failed change can be
        // retried; only an error-free event ends the tutorial.
        selectBtn.setEnabled(true);
        if (ev.error == null) {
            bus.post(new DisplayLoadingEvent(0));
            bus.post(new TutorialFinishedEvent());
        }
    }

    private void showNPC() {
        mNpc.setTitle(getString(R.string.tutorial_select_avatar_title));
        // The username fills a format argument of the message; it is null when the fragment was
        // created without arguments.
        mNpc.setDialog(getString(R.string.tutorial_select_avatar_message, username));
        mNpc.setActionButtonLabel(null);
    }
}
