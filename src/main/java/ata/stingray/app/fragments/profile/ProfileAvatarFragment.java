/*
 * Shows a swipeable pager of the active avatars from the tech tree and lets the player pick the
 * one on screen. onViewCreated builds an adapter keyed by avatar id, wires the touch and page
 * listeners, and fills the stat bars, cost and speech text for the starting page. Each later page
 * change refills them through loadStatsForAvatarAtPosition. The first DriversEvent with a driver
 * jumps to that driver's avatar and switches the bars to driver-adjusted values. Select sends a
 * setAvatar request and disables the button until the AvatarChangedEvent reply, which on success
 * pops the back stack.
 */
package ata.stingray.app.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ata.apekit.base.BaseFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.apekit.util.ZoomOutPageTransformer;
import ata.stingray.R;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.server.user.AvatarChangedEvent;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.techtree.Avatar;
import ata.stingray.widget.ProfileAvatarSelectStatsBarView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class ProfileAvatarFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    public static final String TAG = ProfileAvatarFragment.class.getCanonicalName();

    @Inject CallbackCreator cbCreator;
    @Inject StingrayClient stingrayClient;
    @Inject StingrayTechTree techTree;

    @InjectView(R.id.profile_avatar_view_pager) protected ViewPager viewPager;
    @InjectView(R.id.profile_avatar_select_btn) protected Button selectBtn;
    @InjectView(R.id.profile_avatar_speech_bubble) TextView speechText;
    @InjectView(R.id.profile_avatar_name) TextView nameText;
    @InjectView(R.id.profile_avatar_change_cost) TextView costText;
    @InjectView(R.id.profile_avatar_container) View container;

    @InjectView(R.id.profile_avatar_stat_steering) ProfileAvatarSelectStatsBarView steeringStat;
    @InjectView(R.id.profile_avatar_stat_throttle) ProfileAvatarSelectStatsBarView throttleStat;
    @InjectView(R.id.profile_avatar_stat_braking) ProfileAvatarSelectStatsBarView brakingStat;
    @InjectView(R.id.profile_avatar_stat_focus) ProfileAvatarSelectStatsBarView focusStat;

    /**
     * Both are set by the first DriversEvent with a non-null driver. loadStatsForAvatarAtPosition
     * reads currentAvatar whenever currentDriver is non-null, so the two must be set together.
     */
    protected Driver currentDriver;
    protected Avatar currentAvatar;
    /**
     * Latches true after the first DriversEvent with a non-null driver, so later driver updates no
     * longer move the pager or replace currentDriver.
     */
    private boolean isInitialized = false;

    /**
     * Holds the active avatars in ascending id order. getAvatarId maps a pager position to an
     * avatar id, and getIndex maps an id back to a position.
     */
    protected TabsAdapter tabsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_avatar, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);

        // Having a click listener makes the container clickable, so taps on its empty areas are
        // consumed there instead of reaching views behind the fragment.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leave this blank to "swallow" touch events
            }
        });

        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The fragment receives the page callbacks itself; onPageSelected keeps the stat bars in
        // step with the visible avatar.
        viewPager.setOnPageChangeListener(this);

        // The select button overlaps the pager, and this listener hands a gesture to the button
        // only when the finger went down inside the button's window bounds. For example, with the
        // pager at window (0,100) and a 200x80 button at (40,500), a touch at pager-local (60,420)
        // is window (60,520). That is inside the button, so the event is sent on as button-local
        // (20,20).
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            // Persists across the events of one gesture: set on ACTION_DOWN inside the button and
            // cleared on UP or CANCEL.
            boolean buttonFocused = false;
            // Reused buffers for the pager's and the button's window positions, so no arrays are
            // allocated per touch event.
            int locP[] = new int[2];
            int loc[] = new int[2];
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Detect at finger down if the button has been pressed, and if so use that forrest of gesture
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    v.getLocationInWindow(locP);
                    selectBtn.getLocationInWindow(loc);
                    // Converts the pager-local touch point to window coordinates so it can be
                    // compared with the button's window position.
                    float x = event.getX() + locP[0];
                    float y = event.getY() + locP[1];
                    if( x >= loc[0] && x <= loc[0]+selectBtn.getWidth() &&
                        y >= loc[1] && y <= loc[1]+selectBtn.getHeight() ) {
                        buttonFocused = true;
                    }
                }

                // If gesture has started on select button, forward all gesture events, except remap
                // coords to be inside button's own coord system
                boolean result = false;
                if(buttonFocused) {
                    // Positions are read again on every event, so the remap uses where the views
                    // are now.
                    v.getLocationInWindow(locP);
                    selectBtn.getLocationInWindow(loc);
                    float x = event.getX() + locP[0];
                    float y = event.getY() + locP[1];
                    float ox = event.getX();
                    float oy = event.getY();
                    event.setLocation(x - loc[0], y - loc[1]);
                    result = selectBtn.onTouchEvent(event);
                    // The original location is put back because, when this listener returns false,
                    // the same event object goes on to the pager's own onTouchEvent.
                    event.setLocation(ox, oy);

                    // Clear flag when we are finished with the selectBtn gesture
                    if(event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
                        buttonFocused = false;
                    }
                }
                // True only when the button consumed the event, which keeps the pager from also
                // treating it as a swipe. Gestures that start outside the button get false, and
                // the pager scrolls normally.
                return result;
            }
        });

        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        tabsAdapter = new TabsAdapter(getChildFragmentManager());
        HashMap<Integer, Avatar> avatars = techTree.getAvatars();
        // Only avatars flagged active get a page. The adapter's SparseArray orders them by id,
        // whatever order the map iterates in.
        for (Map.Entry<Integer, Avatar> entry : avatars.entrySet()) {
            Avatar avatar = entry.getValue();
            if (avatar.active) {
                tabsAdapter.addTab(avatar.id);
            }
        }
        viewPager.setAdapter(tabsAdapter);

        // Position 0 is used unless a saved "currentTab" value is present.
        int initialPosition = 0;
        if (savedInstanceState != null) {
            initialPosition = savedInstanceState.getInt("currentTab", 0);
            viewPager.setCurrentItem(initialPosition);
        }

        // Filled directly because onPageSelected does not fire when the pager simply stays on
        // position 0.
        loadStatsForAvatarAtPosition(initialPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
        tabsAdapter.notifyDataSetChanged();
        bus.post(new UpdateStatusBarTitleEvent("AVATAR SELECT"));
        // The title and loading events posted here are paired with RestoreStatusBarTitleEvent and
        // DisplayLoadingEvent(0) in onPause.
        bus.post(new DisplayLoadingEvent(1));
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.SHOW, 3));
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.post(new RestoreStatusBarTitleEvent());
        bus.post(new DisplayLoadingEvent(0));
    }

    @Subscribe
    public void onDriversEvent(DriversEvent ev) {
        if (!isInitialized) {
            currentDriver = ev.getCurrentDriver();
            if (currentDriver != null) {
                try {
                    currentAvatar = techTree.getAvatar(currentDriver.avatarId);
                    // getIndex is negative when the driver's avatar has no page, for example an
                    // inactive one, and ViewPager clamps a negative item to the first page.
                    viewPager.setCurrentItem(tabsAdapter.getIndex(currentDriver.avatarId));
                    loadStatsForAvatarAtPosition(viewPager.getCurrentItem());
                } catch (Exception e) {
                    // ignore
                }
                // set this to true once we've received a non-null driver
                isInitialized = true;
            }
        }
    }

    /**
     * Requests the avatar on the visible page together with its premium cost, and cbCreator
     * delivers the reply as an AvatarChangedEvent. Disabling the button until that reply arrives
     * blocks a second request while the first is pending.
     */
    @OnClick(R.id.profile_avatar_select_btn) public void onSelect() {
        int currentIndex = viewPager.getCurrentItem();
        stingrayClient.setAvatar(0, tabsAdapter.getAvatarId(currentIndex),
                techTree.getAvatar(tabsAdapter.getAvatarId(currentIndex)).premiumCost,
                cbCreator.forEvent(AvatarChangedEvent.class, true));
        selectBtn.setEnabled(false);
    }

    @Subscribe
    public void onAvatarChangedEvent(AvatarChangedEvent ev) {
        // The button is re-enabled on every reply, success or failure. On success the screen
        // closes by popping the back stack and a notification is shown. Only network errors get a
        // toast; other errors are not reported here.
        selectBtn.setEnabled(true);
        if (ev.error == null) {
            getFragmentManager().popBackStack();
            bus.post(new DisplayTransientNotification(R.drawable.checkmark_small, getString(R.string.avatar_changed_message)));
        } else if (ev.error.isNetworkError()) {
            bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Value 2 is ViewPager.SCROLL_STATE_SETTLING, so the swipe sound plays once per fling as
        // the page settles, and only while the fragment is resumed.
        if(isResumed() && i==2) {
            bus.post(new StartAudioOneShotEvent("Profile_Change_Avatar_Swipe"));
        }
    }

    @Override
    public void onPageSelected(int i) {
        loadStatsForAvatarAtPosition(i);
    }

    /**
     * With a known driver, each bar shows the candidate avatar's base stat plus the driver's gain
     * over the current avatar's base. For example, a driver with steering 7 whose current avatar
     * has steering 5 sees an avatar with steering 4 as 4 + (7 - 5) = 6. Without a driver, the bars
     * show the avatar's base stats.
     */
    private void loadStatsForAvatarAtPosition(int i) {
        int avatarId = tabsAdapter.getAvatarId(i);
        Avatar avatar = techTree.getAvatar(avatarId);

        // Configure stat bars
        if (currentDriver != null) {
            steeringStat.setStatValue(avatar.steering + (currentDriver.stats.steering - currentAvatar.steering));
            throttleStat.setStatValue(avatar.throttle + (currentDriver.stats.throttle - currentAvatar.throttle));
            brakingStat.setStatValue(avatar.brakeControl + (currentDriver.stats.brakeControl - currentAvatar.brakeControl));
            focusStat.setStatValue(avatar.focus + (currentDriver.stats.focus - currentAvatar.focus));
        }
        else {
            steeringStat.setStatValue(avatar.steering);
            throttleStat.setStatValue(avatar.throttle);
            brakingStat.setStatValue(avatar.brakeControl);
            focusStat.setStatValue(avatar.focus);
        }

        costText.setText(Integer.toString(avatar.premiumCost));
        speechText.setText(avatar.description);
    }

    /**
     * Keeps pages in a SparseArray keyed by avatar id, whose indexes run in ascending key order,
     * so pager positions follow avatar id order. Adding an id that is already present replaces its
     * page instead of adding another.
     */
    public static class TabsAdapter extends FragmentStatePagerAdapter {

        private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addTab(int id) {
            Fragment newFragment = ProfileAvatarPageFragment.newInstance(id);
            fragments.put(id, newFragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the page built in addTab. FragmentStatePagerAdapter calls this only when it
            // holds no fragment for that position.
            Fragment result = fragments.valueAt(i);
            return result;
        }

        public int getIndex(int avatarId) {
            // Negative when the id has no page.
            return fragments.indexOfKey(avatarId);
        }

        public int getAvatarId(int index) {
            return fragments.keyAt(index);
        }
    }


}
