/*
 * Shows a player profile over a 3D parking-lot scene of that user's cars, either the signed-in
 * user's own profile or another user's. onResume picks the path. The own profile is built locally
 * from account and driver data in populateInternalProfile, while another user's is requested from
 * the server and drawn by populateExternalProfile when the matching ProfileEvent arrives on the
 * bus. The displayed profile lives in the profile field, and the relationship handlers copy and
 * replace it so updateRelationship can compare old and new flags. Scene loading waits for both a
 * profile and a ready renderer, and its completion plays a one-time slide-in that hideForAnimation
 * prepared; onPause undoes the audio, status bar, timers and GPU state.
 */
package ata.stingray.app.fragments.profile;

import android.content.Context;
import android.graphics.PorterDuff;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.clients.RelationshipClient;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.SelfWallEvent;
import ata.apekit.events.media.SetAudioParameterEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.resources.relationship.RelationshipAddPacket;
import ata.apekit.resources.relationship.RelationshipBreaksPacket;
import ata.apekit.services.WallPostManager;
import ata.apekit.util.CallbackCreator;
import ata.apekit.widget.PerPixelOnTouchListener;
import ata.stingray.R;
import ata.stingray.app.fragments.social.SocialMessagingFragment;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.actors.CarActor;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CarSelectedEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayAlertEvent;
import ata.stingray.core.events.client.DisplayConfirmationEvent;
import ata.stingray.core.events.client.DisplayPrivateChatEvent;
import ata.stingray.core.events.client.DisplayProfileChangeAvatarEvent;
import ata.stingray.core.events.client.DisplayProfileSkillsEvent;
import ata.stingray.core.events.client.DisplayProfileSkillsLearnPopupEvent;
import ata.stingray.core.events.client.DisplayProfileSkillsLearnedPopupEvent;
import ata.stingray.core.events.client.DisplayProfileSkillsSpeedPopupEvent;
import ata.stingray.core.events.client.DisplayProfileStatsEvent;
import ata.stingray.core.events.client.DisplayProfileStatsInfoPopupEvent;
import ata.stingray.core.events.client.DisplayProfileStatsTrainingEvent;
import ata.stingray.core.events.client.DisplayProfileWallEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.StatusMessageChangedEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.events.server.user.ProfileEvent;
import ata.stingray.core.resources.AudioConstants;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.scenes.ParkingLotScene;
import ata.stingray.core.scenes.SceneManager;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.core.tutorial.TutorialManager;
import ata.stingray.stargazer.StingRenderer;
import ata.stingray.stargazer.StingSurfaceView;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.util.BaseNavigatableFragment;
import ata.stingray.util.CarClassIcon;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

public class ProfileFragment extends BaseNavigatableFragment {
    public static final String TAG = ProfileFragment.class.getCanonicalName();
    /**
     * Bundle key for the profile owner's user id, written by newInstance and read in onCreate.
     */
    @SuppressWarnings("unused")
    private static final String ARG_USER_ID = "arg_user_id";
    /**
     * Id of the container that receives full-screen child screens such as stats, skills and the
     * avatar picker.
     */
    private static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";
    /**
     * Id of the container that receives the skills popups.
     */
    private static final String ARG_POPUP_CONTAINER_ID = "arg_popup_container_id";
    private static final int WALL_POST_POLL_DELAY = 5000 /*ms*/;
    /**
     * Delay in ms between glow animation frames, about 30 frames per second (1000 / 33 ≈ 30).
     */
    private static final int ANIMATION_FRAME_LENGTH = 33;
    /**
     * The view fields below are filled by ProfileFragment$$ViewInjector.inject, reached through
     * Views.inject in onViewCreated, and are null until then.
     */
    @InjectView(R.id.profile_container)
    ViewGroup container;
    @InjectView(R.id.parking_lot_surface_view)
    StingSurfaceView surfaceView;
    @InjectView(R.id.profile_friend_btn_container)
    LinearLayout friendBtns;
    @InjectView(R.id.profile_friend_remove_btn)
    ImageButton removeBtn;
    @InjectView(R.id.profile_friend_block_btn)
    ImageButton blockBtn;
    @InjectView(R.id.profile_friend_add_btn)
    ImageButton addBtn;
    @InjectView(R.id.profile_avatar_display)
    ImageView avatarView;
    @InjectView(R.id.profile_change_avatar_btn)
    ImageView changeAvatarBtn;
    @InjectView(R.id.profile_change_avatar_container)
    FrameLayout avatarContainer;
    @InjectView(R.id.profile_car_stats)
    ViewGroup carStats;
    @InjectView(R.id.garage_car_name)
    TextView carName;
    @InjectView(R.id.car_stats_class_icon)
    ImageView classView;
    @InjectView(R.id.car_stats_pp)
    TextView ppView;
    @InjectView(R.id.profile_level_display)
    TextView levelView;
    @InjectView(R.id.profile_stats_btn)
    Button statsBtn;
    @InjectView(R.id.profile_stats_btn_glow)
    ImageView statsGlow;
    @InjectView(R.id.profile_stats_points_badge)
    TextView statsBadge;
    @InjectView(R.id.profile_message_btn)
    Button messageBtn;
    @InjectView(R.id.profile_status_container)
    LinearLayout statusContainer;
    @InjectView(R.id.profile_status_text_entry)
    EditText statusEntry;
    @InjectView(R.id.profile_status_icon)
    ImageView statusIcon;
    @InjectView(R.id.profile_button_bar)
    LinearLayout buttonBar;
    @InjectView(R.id.profile_wall_btn)
    ImageButton wallBtn;
    @InjectView(R.id.profile_stats_wall_badge)
    TextView wallBadge;
    @InjectView(R.id.profile_wall_text)
    TextView wallText;
    @InjectView(R.id.profile_stats_achievements_badge)
    TextView achievementsBadge;
    @InjectView(R.id.profile_stats_tutorial_arrow)
    ImageView tutorialArrow;
    /**
     * Created lazily by onTutorialStateEvent and cleaned up and nulled in onPause, so it exists
     * only if the arrow was requested since the last resume.
     */
    private TutorialArrowAnimator arrowAnimator;

    @Inject
    StingrayAssetManager stingrayAssetManager;
    @Inject
    RelationshipClient relationshipClient;
    @Inject
    StingrayClient stingrayClient;
    @Inject
    CallbackCreator cbCreator;
    @Inject
    StingrayTechTree techTree;
    @Inject
    DateManager dateManager;
    @Inject
    TutorialManager tutorialManager;
    @Inject
    WallPostManager wallPostManager;
    @Inject
    AccountStore accountStore;

    /**
     * Latest current driver from a DriversEvent. populateInternalProfile returns without drawing
     * until this is set, and generatePlayerProfile relies on that guard.
     */
    protected Driver playerDriver;
    /**
     * Whose profile is shown; compared with the current user's id to choose the own or the
     * external path.
     */
    private int userId;
    private int viewContainerId;
    private int popupContainerId;
    private boolean renderReady = false;
    /**
     * Gates hideForAnimation and playOpenAnimation. playOpenAnimation clears it, so the intro runs
     * once per fragment instance.
     */
    private boolean firstOpen = true;
    /**
     * Bitmap shown in avatarView; recycled in onPause after the view has dropped it.
     */
    private ApeBitmap avatarBitmap;
    private boolean modelLoaded = false;
    /**
     * Profile currently displayed, or null before the first one is drawn. A null here is what
     * makes the populate methods post the status bar title.
     */
    private ProfileEvent profile;
    /**
     * Scene attached to renderer layer 0 by loadParkingLot and freed on the GL thread in onPause.
     */
    private ParkingLotScene parkingLotScene = null;

    /**
     * Builds the fragment with its arguments, which onCreate reads back, so the fragment should be
     * created here rather than through the bare constructor. The next-event parcelable is stored
     * under its own literal key and is not read in this class.
     */
    public static ProfileFragment newInstance(int userId, int viewContainerId, int popupContainerId, Parcelable nextEvent) {
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        args.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
        args.putInt(ARG_POPUP_CONTAINER_ID, popupContainerId);
        args.putParcelable("arg_next_event_on_first_resume", nextEvent);

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching (false); the framework adds the returned root to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments returns null when newInstance was bypassed, and these reads then throw.
        this.userId = getArguments().getInt(ARG_USER_ID);
        this.viewContainerId = getArguments().getInt(ARG_VIEW_CONTAINER_ID);
        this.popupContainerId = getArguments().getInt(ARG_POPUP_CONTAINER_ID);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before any view field is used, because the later lifecycle methods dereference
        // these fields directly.
        Views.inject(this, view);

        // Keep touches from reaching the views behind this fragment
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // Consume the touch
            }
        });
    }

    /**
     * Wall-clock time at which the current glow cycle began; statsHighlight measures its phase
     * from here.
     */
    private long statsGlowStartTime;
    /**
     * Only a change from false to true restarts the pulse: it resets the start time, sets alpha to
     * 0, makes the glow visible and posts the first frame. Calling with true while already playing
     * changes nothing. Switching off only clears the flag, and statsHighlight then stops by itself
     * at the next cycle boundary.
     */
    private void setStatsGlowPlaying(boolean playing) {
        // Start the glow animation only when it is switched on
        if (playing && playing != statsGlowPlaying) {
            statsGlowStartTime = System.currentTimeMillis();
            statsGlow.getBackground().setAlpha(0);
            handler.post(statsHighlight);
            statsGlow.setVisibility(View.VISIBLE);
        }

        this.statsGlowPlaying = playing;
        this.statsGlowPlaying = playing;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden until a CarSelectedEvent names a car.
        carStats.setVisibility(View.GONE);

        // Own profile: clearing profile makes populateInternalProfile post the status bar title
        // again and rebuild from local data. It draws nothing if no driver has arrived yet.
        if(this.userId == accountStore.getCurrentUser().id) {
            this.profile = null;
            populateInternalProfile();
        } else {
            // reset the wall button text
            wallText.setText("WALL");
            // The reply comes back on the bus as a ProfileEvent and is handled by
            // onProfileReturned.
            this.stingrayClient.getUserProfile(userId, cbCreator.forEvent(ProfileEvent.class));
        }

        // The GL view is resumed on each onResume because onPause pauses it. Continuous mode
        // redraws every frame rather than on request.
        surfaceView.onResume();
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // Initialize renderer
        surfaceView.getRenderer().registerCallback(new StingRenderer.Callback() {
            @Override
            public void onStingRendererSurfaceChanged() {
                renderReady = true;
            }

            @Override
            public void onReady() {
                renderReady = true;
                // Covers the case where the profile arrived before the renderer was ready;
                // otherwise populateExternalProfile starts the load itself. The own profile is
                // built locally, so for it this callback is what loads the lot.
                if (!modelLoaded && profile != null) {
                    loadParkingLot(profile.cars);
                }
            }
        });

        // Shows the status bar; onPause posts RestoreStatusBarStateEvent to undo this.
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.SHOW, 1));

        // set audio to profile ambience
        bus.post(new SetAudioParameterEvent.ByName("Music", AudioConstants.MASTER_MUSIC_PARAM, AudioConstants.MASTER_MUSIC_PARAM_PROFILE));
    }

    /**
     * Undoes what onResume set up and releases the avatar bitmap, the glow and countdown loops,
     * the keyboard and the GL resources.
     */
    @Override
    public void onPause() {
        // back to normal audio
        bus.post(new SetAudioParameterEvent.ByName("Music", AudioConstants.MASTER_MUSIC_PARAM, AudioConstants.MASTER_MUSIC_PARAM_NORMAL));


        // Posted with 0 here and with 1 when loadParkingLot finishes.
        bus.post(new DisplayLoadingEvent(0));

        super.onPause();

        surfaceView.onPause();

        // The view drops its drawable before the bitmap is recycled, so it is not left drawing a
        // recycled bitmap.
        avatarView.setImageDrawable(null);
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
        }

        // Stops the glow at once rather than letting it wind down to a cycle boundary, since the
        // fragment is leaving the screen.
        handler.removeCallbacks(statsHighlight);
        statsGlowPlaying = false;
        statsGlow.getBackground().setAlpha(0);
        statsGlow.setVisibility(View.INVISIBLE);

        // Stops the countdown loop; populateInternalProfile restarts it if training is still
        // running.
        handler.removeCallbacks(trainingCountdown);

        // Hides the soft keyboard when any view in the window, such as the status entry, holds
        // focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
        }

        // Restores the status bar state and title that onResume and the populate methods changed.
        bus.post(new RestoreStatusBarStateEvent());
        bus.post(new RestoreStatusBarTitleEvent());

        // The GL cleanup is queued onto the render thread, which owns the renderer's layers and
        // the scene's memory. System.gc then asks for the freed model memory to be collected.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Release any loaded models
                surfaceView.getRenderer().clearLayers();
                if(parkingLotScene != null) {
                    parkingLotScene.freeMemory();
                    parkingLotScene.release();
                }
                System.gc();
            }
        });

        // Dropping the animator lets onTutorialStateEvent create a fresh one after the next
        // resume.
        if(arrowAnimator!=null) {
            arrowAnimator.cleanup();
            arrowAnimator=null;
        }
    }

    @Override
    public boolean onInterceptBackButtonPressed() {
        return super.onInterceptBackButtonPressed();
    }

    @Subscribe
    public void onSelfWallEvent(SelfWallEvent ev) {
        // Only the own profile shows a new-post count; for other users the wall label set in
        // onResume stays. A count of zero or less hides the badge.
        if(this.userId == accountStore.getCurrentUser().id) {
            String text = getResources().getString(R.string.profile_btn_bar_wall_btn_text);
            wallText.setText(getResources().getString(R.string.profile_btn_bar_wall_btn_text));
            if (ev.numNewPosts > 0) {
                wallBadge.setVisibility(View.VISIBLE);
                wallBadge.setText(Integer.toString(ev.numNewPosts));
            } else {
                wallBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Subscribe
    public void onDisplayProfileAvatarChange(DisplayProfileChangeAvatarEvent ev) {
        // Each display handler first checks for an existing fragment under its tag, so repeated
        // events open the screen only once. The avatar picker replaces the content of
        // viewContainerId, while the other screens are added on top. All go on the back stack, so
        // Back closes them.
        if (getFragmentManager().findFragmentByTag(ProfileAvatarFragment.TAG) == null) {
            getFragmentManager().beginTransaction()
                    .replace(viewContainerId, new ProfileAvatarFragment(), ProfileAvatarFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onDisplayProfileStatsInfoPopup(DisplayProfileStatsInfoPopupEvent ev) {
        if (getFragmentManager().findFragmentByTag(ProfileStatsMoreInfoPopupFragment.TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(viewContainerId, new ProfileStatsMoreInfoPopupFragment(ev.target, ev.statName, ev.color), ProfileStatsMoreInfoPopupFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onDisplayProfileStats(DisplayProfileStatsEvent ev) {
        // The tutorial variant is also added under ProfileStatsFragment.TAG, so this duplicate
        // check finds either kind.
        if (getFragmentManager().findFragmentByTag(ProfileStatsFragment.TAG) == null) {
            // close any open keyboard windows
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getActivity().getWindow().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
            }

            ProfileStatsFragment fragment;
			// While the train_driver tutorial task has started, the tutorial version of the stats
			// screen is shown instead.
			if (tutorialManager.isTaskStarted("train_driver"))
				fragment = new TutorialProfileStatsFragment();
			else
				fragment = new ProfileStatsFragment();
	
			getFragmentManager().beginTransaction()
			        .add(viewContainerId, fragment, ProfileStatsFragment.TAG)
			        .addToBackStack(null)
			        .commit();
        }
    }

    @Subscribe
    public void onDisplayProfileStatsTraining(DisplayProfileStatsTrainingEvent ev) {
        // Same as onDisplayProfileStats but leaves the keyboard alone; statsBtn posts this event
        // while training is still running.
        if (getFragmentManager().findFragmentByTag(ProfileStatsFragment.TAG) == null) {

			ProfileStatsFragment fragment;
			if (tutorialManager.isTaskStarted("train_driver"))
				fragment = new TutorialProfileStatsFragment();
			else
				fragment = new ProfileStatsFragment();
	
			getFragmentManager().beginTransaction()
			        .add(viewContainerId, fragment, ProfileStatsFragment.TAG)
			        .addToBackStack(null)
			        .commit();
        }
    }

    @Subscribe
    public void onDisplayProfileSkills(DisplayProfileSkillsEvent ev) {
        if (getFragmentManager().findFragmentByTag(ProfileSkillsFragment.TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(viewContainerId, new ProfileSkillsFragment(), ProfileSkillsFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onDisplayProfileSkillsPopupSearch(DisplayProfileSkillsLearnPopupEvent ev) {
        // The skills popups go into popupContainerId rather than viewContainerId.
        if (getFragmentManager().findFragmentByTag(ProfileSkillsPopupLearnFragment.TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(popupContainerId, ProfileSkillsPopupLearnFragment.newInstance(), ProfileSkillsPopupLearnFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onDisplayProfileSkillsPopupLearned(DisplayProfileSkillsLearnedPopupEvent ev) {
        if (getFragmentManager().findFragmentByTag(ProfileSkillsPopupLearnedFragment.TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(popupContainerId, ProfileSkillsPopupLearnedFragment.newInstance(), ProfileSkillsPopupLearnedFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onDisplayProfileSkillsPopupSpeed(DisplayProfileSkillsSpeedPopupEvent ev) {
        if (getFragmentManager().findFragmentByTag(ProfileSkillsPopupSpeedFragment.TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(popupContainerId, new ProfileSkillsPopupSpeedFragment(), ProfileSkillsPopupSpeedFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onStatusMessageChangedEvent(StatusMessageChangedEvent ev) {
        // Only the own profile's status entry follows status changes; an external profile keeps
        // the text it was loaded with.
        if(this.userId == accountStore.getCurrentUser().id) {
            statusEntry.setText(ev.status_message);
        }
    }

    @Subscribe
    public void onCarSelected(CarSelectedEvent event) {
        // A null event or car hides the stats panel instead of leaving stale values.
        if (event != null && event.car != null) {
            carStats.setVisibility(View.VISIBLE);
            carName.setText(event.car.model);
            CarClassIcon.update(getActivity(), event.car.carClass, classView);
            ppView.setText(Integer.toString(event.car.performanceRating));
        } else {
            carStats.setVisibility(View.GONE);
        }
    }

    
    @Subscribe
    public void onProfileReturned(ProfileEvent profile) {
	// Profile replies for other users share the bus, so only the one matching userId is drawn.
	if(profile.userId == this.userId) {
    	    populateExternalProfile(profile);
	}
    }
    
    @Subscribe
    public void onRelationshipAdd(final RelationshipAddPacket packet) {
    	// Failed requests and packets for other users are ignored. The profile is copied rather
    	// than edited, so updateRelationship can compare the new flags with the old this.profile,
    	// which is replaced only afterwards.
    	if(null == packet.error && packet.response.id == this.userId) {
    		final ProfileEvent newProfile = new ProfileEvent(this.profile);

        	// Friend means a mutual follow: isFollowed and isFollower both true gives friend true,
        	// while isFollowed alone counts only as a sent request.
        	newProfile.friend = packet.response.isFollowed && packet.response.isFollower;
        	newProfile.sentFriendRequest = packet.response.isFollowed;
        	newProfile.blocked = packet.response.isBlocked;

        	updateRelationship(newProfile);
        	this.profile = newProfile;
    	}
    }

    @Subscribe
    public void onRelationshipBreaks(final RelationshipBreaksPacket packet) {
    	if(null != packet.response) {
        	// The response maps user ids to whether the break applied. Only a true entry for this
        	// user clears the friend and request flags, and the copied blocked flag is left as it
        	// was.
        	if(packet.response.containsKey(this.userId) && packet.response.get(this.userId) == true) {
        		final ProfileEvent newProfile = new ProfileEvent(this.profile);

        		newProfile.friend = false;
        		newProfile.sentFriendRequest = false;

        		updateRelationship(newProfile);
        		this.profile = newProfile;
        	}
    	}
    }
    
    @SuppressWarnings("unused")
    @OnClick(R.id.profile_wall_btn)
    public void onWallClick() {
        // The loading event is posted before the wall request so the indicator shows while the
        // wall opens.
        this.bus.post(new DisplayLoadingEvent(0));
        this.bus.post(new DisplayProfileWallEvent(userId));
    }

    @Subscribe
    public void onUserUpdate(UserEvent ev) {
        // Rebuilds the own profile on any user update; other users' profiles ignore it.
        if(this.userId == accountStore.getCurrentUser().id) {
            populateInternalProfile();
        }
    }

    @Subscribe
    public void onDriverUpdate(DriversEvent ev) {
        // The driver is stored even while another user's profile is shown. A null driver leaves
        // the previous one in place.
        Driver driver = ev.getCurrentDriver();
        if (driver != null) {
            playerDriver = driver;
            if (this.userId == accountStore.getCurrentUser().id) {
                this.populateInternalProfile();
            }
        }
    }

    /**
     * Builds a ProfileEvent for the current user from local state and requires playerDriver to be
     * non-null. The turf count is fixed at 0 and achievements start empty. Cars are copied by
     * index from accountStore.cars into a new list, so the list itself is separate from the store.
     */
    private ProfileEvent generatePlayerProfile() {
        ProfileEvent result = new ProfileEvent();
        result.userId = userId;
        result.username = accountStore.getCurrentUser().username;
        result.avatarId = playerDriver.avatarId;
        result.avatarType = playerDriver.avatarType;
        result.egoPoints = playerDriver.respect;
        result.level = playerDriver.level;
        result.statusMessage = accountStore.getCurrentStatusMessage();
        result.turfsCount = 0;
        result.cars = new LinkedList<Car>();
        for (int i = 0; i < accountStore.cars.size(); i++) {
            result.cars.add(accountStore.cars.valueAt(i));
        }
        result.achievements = new LinkedList<>();
        return result;
    }

    private void populateInternalProfile() {
        // Without a driver nothing is drawn; onDriverUpdate calls this again once a driver
        // arrives.
        if (playerDriver != null) {
            // The title is posted only the first time, while no profile is shown yet.
            if (profile == null) {
                bus.post(new UpdateStatusBarTitleEvent(accountStore.getCurrentUser().username));
            }

            profile = generatePlayerProfile();

            // A missing avatar asset is logged and leaves the previous image in place.
            try {
                avatarBitmap = stingrayAssetManager.getAvatarBitmap(profile.avatarId, profile.avatarType, StingrayAssetManager.AVATAR_SIZE.LARGE);
                avatarView.setImageBitmap(avatarBitmap.getBitmap());
            } catch (AssetNotFoundException e) {
                Log.e(TAG, e.toString());
            }
    
            // The level format takes the level, a hex color and the total stats. substring(3)
            // drops the first three characters of the color's string form, which leaves six hex
            // digits when the resource reads as #AARRGGBB, and '#' is put back in front for the
            // HTML markup.
            levelView.setText(Html.fromHtml(String.format(
                    getResources().getString(R.string.profile_stats_bar_level_text),
                    profile.level,
                    "#" + getResources().getString(R.color.stingray_green).substring(3),
                    playerDriver.stats.getTotalStats())
            ), TextView.BufferType.SPANNABLE);
            // Tapping the level line opens the skills screen; this is wired only on the own
            // profile.
            levelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bus.post(new DisplayProfileSkillsEvent());
                }
            });

            statusContainer.setVisibility(View.VISIBLE);
            statusEntry.setText(profile.statusMessage);
            statusEntry.setHint(getResources().getText(R.string.profile_stats_bar_status_entry_hint_text));
            // On Done the text is sent to the server, and the reply is delivered as a
            // GameStateEvent. The keyboard is then hidden and focus cleared. Returning true
            // consumes the action, while other actions fall through to default handling.
            statusEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_DONE) {
                        stingrayClient.setStatusMessage(statusEntry.getText().toString(),
                                cbCreator.forEvent(GameStateEvent.class, true));
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(statusEntry.getWindowToken(), 0);
                        statusEntry.clearFocus();
                        handled = true;
                    }
                    return handled;
                }
            });
    
            statusIcon.setVisibility(View.VISIBLE);

            // Tracks one press on the avatar. Down darkens it, shows the change button pressed and
            // plays a click. Up clears both and opens the avatar picker if the press started here.
            // Cancel or outside only resets the look. Returning true keeps the rest of the gesture
            // coming to this listener.
            avatarContainer.setOnTouchListener(new PerPixelOnTouchListener(avatarContainer) {
                private boolean inside;

                @Override
                public boolean onVisibleTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        inside = true;
                        avatarView.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.MULTIPLY);
                        changeAvatarBtn.setPressed(true);

                        bus.post(new StartAudioOneShotEvent("Profile_Change_Avatar_Click"));
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP){
                        avatarView.clearColorFilter();
                        changeAvatarBtn.setPressed(false);
                        if (inside) {
                           bus.post(new DisplayProfileChangeAvatarEvent());
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                        if (inside) {
                            inside = false;
                            avatarView.clearColorFilter();
                            changeAvatarBtn.setPressed(false);
                        }
                    }
                    return true;
                }
            });
    
            changeAvatarBtn.setVisibility(View.VISIBLE);
            changeAvatarBtn.setOnTouchListener(new View.OnTouchListener() {
                boolean buttonFocused = false;
                int locP[] = new int[2];
                int loc[] = new int[2];

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch outside the button is moved into avatarView's coordinates by adding
                    // the difference between the two views' window positions. Example: with the
                    // button at window (300, 400) and the avatar at (100, 200), a touch at x = -10
                    // becomes -10 + 300 - 100 = 190. The original location is restored afterwards
                    // because the same event object continues through dispatch.
                    if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
                        float oldX = event.getX();
                        float oldY = event.getY();
                        v.getLocationInWindow(locP);
                        avatarView.getLocationInWindow(loc);
                        event.setLocation(event.getX() + locP[0] - loc[0], event.getY() + locP[1] - loc[1]);
                        boolean result = avatarView.onTouchEvent(event);
                        event.setLocation(oldX, oldY);
                        return result;
                    }
                    // Touches inside the button's bounds are passed on without shifting their
                    // coordinates.
                    return avatarView.onTouchEvent(event);

                }
            });
    
            statsBtn.setVisibility(View.VISIBLE);
            messageBtn.setVisibility(View.GONE);
            // Disable the hidden friend buttons
            friendBtns.setEnabled(false);
            friendBtns.setVisibility(View.INVISIBLE);
    
            // Removing any pending countdown first keeps a repeated call from running two loops at
            // once.
            handler.removeCallbacks(trainingCountdown);
            // statsCompletionTime is scaled by 1000L, in long arithmetic, to compare with server
            // time in ms. While training runs, the glow and badge are off and the countdown drives
            // the button text.
            if (accountStore.getCurrentDriver().statsCompletionTime*1000L > dateManager.getCurrentServerTimeMillis()) {
                setStatsGlowPlaying(false);
                statsBadge.setVisibility(View.INVISIBLE);
                handler.post(trainingCountdown);
            } else {
                statsBtn.setText(getResources().getString(R.string.profile_main_stats_btn_text));
                // Once training is over, unused stat points show as a pulsing glow and a count
                // badge.
                if (accountStore.getCurrentDriver().unusedStats > 0) {
                    setStatsGlowPlaying(true);
                    statsBadge.setVisibility(View.VISIBLE);
                    statsBadge.setText(Integer.toString(accountStore.getCurrentDriver().unusedStats));
                } else {
                    setStatsGlowPlaying(false);
                    statsBadge.setVisibility(View.INVISIBLE);
                }
            }

            // The screen is chosen at tap time rather than at populate time, so a training that
            // ends while the profile is open leads to the normal stats screen.
            statsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(accountStore.getCurrentDriver().statsCompletionTime*1000L > dateManager.getCurrentServerTimeMillis() && accountStore.getCurrentDriver() != null) {
                        bus.post(new DisplayProfileStatsTrainingEvent());
                    } else {
                        bus.post(new DisplayProfileStatsEvent());
                    }
                }
            });

            // Snaps views to their hidden start positions; does nothing once the intro has played.
            hideForAnimation();
        }
    }

    /**
     * Bound to the thread that constructs the fragment; it runs the glow and countdown loops and
     * the work posted by loadParkingLot.
     */
    Handler handler = new Handler();
    /**
     * One glow frame. alpha = |cos(t / 1000 × π)|, with t in ms since the start, so it pulses once
     * per second: t = 0 gives 255, t = 500 gives 0, and t = 1000 gives 255 again. It reschedules
     * every 33 ms while playing. Once switched off it keeps going until t % 1000 is at most 33,
     * just after a peak, and then hides the glow.
     */
    Runnable statsHighlight = new Runnable() {
        @Override
        public void run() {
            long timeDiff = System.currentTimeMillis() - statsGlowStartTime;
            float alpha = (float) Math.abs( Math.cos(timeDiff / 1000f * Math.PI) );
            statsGlow.getBackground().setAlpha(  ((int)(alpha * 255)) %256);
            if (statsGlowPlaying || timeDiff % 1000L > ANIMATION_FRAME_LENGTH) {
                handler.postDelayed(statsHighlight, ANIMATION_FRAME_LENGTH);
            } else {
                statsGlow.getBackground().setAlpha(0);
                statsGlow.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Read by statsHighlight to decide whether to keep pulsing; set through setStatsGlowPlaying
     * and cleared directly in onPause.
     */
    private boolean statsGlowPlaying = false;

	/**
	 * Rewrites the stats button with the remaining training time every 200 ms while training runs,
	 * and stops rescheduling once the completion time has passed. The plain label comes back only
	 * when populateInternalProfile runs again.
	 */
	Runnable trainingCountdown = new Runnable()
	{
		@Override
		public void run()
		{
			if (accountStore.getCurrentDriver().statsCompletionTime * 1000L > dateManager.getCurrentServerTimeMillis())
			{
				statsBtn.setText(String.format(getResources().getString(R.string.profile_main_training_btn_text), smallTime(accountStore.getCurrentDriver().statsCompletionTime * 1000L - dateManager.getCurrentServerTimeMillis())));
				handler.postDelayed(trainingCountdown, 200);
			}
		}
	};

	/**
	 * Formats a duration in ms using only its largest nonzero unit, truncated. 5,400,000 gives 1h;
	 * 125,000 gives 2m (hour 0, minute 2); 45,000 gives 45s. Minutes and seconds are taken mod 60,
	 * and anything under one second gives 0s.
	 */
	private String smallTime(long time)
	{
		String s = "";
		long hour = time / 3600000;
		if (hour > 0)
		{
			s = Long.toString(hour) + "h";
		}
		else
		{
			long minute = time / 60000 % 60;
			if (minute > 0)
			{
				s = Long.toString(minute) + "m";
			}
			else
			{
				long second = time / 1000 % 60;
				s = Long.toString(second) + "s";
			}
		}
		return s;
	}

    private void populateExternalProfile(final ProfileEvent profile) {
        // Draws another user's profile read-only; the title is posted only for the first profile
        // shown.
        if (this.profile == null) {
            bus.post(new UpdateStatusBarTitleEvent(profile.username));
        }

        try {
            avatarBitmap = stingrayAssetManager.getAvatarBitmap(profile.avatarId, profile.avatarType, StingrayAssetManager.AVATAR_SIZE.LARGE);
            avatarView.setImageBitmap(avatarBitmap.getBitmap());
        } catch (AssetNotFoundException e) {
            Log.e(TAG, e.toString());
        }

        // Same format as the own profile, but with the total stats sent by the server.
        levelView.setText(Html.fromHtml(String.format(
                getResources().getString(R.string.profile_stats_bar_level_text),
                profile.level,
                "#" + getResources().getString(R.color.stingray_green).substring(3),
                profile.totalDriverStats))
        );

        // The status entry is disabled, and a null or empty status hides its container entirely.
        statusEntry.setEnabled(false);
        statusEntry.setText(profile.statusMessage);
        if (profile.statusMessage == null || "".equals(profile.statusMessage)) {
            statusContainer.setVisibility(View.INVISIBLE);
        } else {
            statusContainer.setVisibility(View.VISIBLE);
        }
        statusEntry.setHint("");
        statusIcon.setVisibility(View.GONE);

        // Other users get the friend buttons instead of the stats button.
        statsBtn.setVisibility(View.GONE);
        friendBtns.setEnabled(true);
        friendBtns.setVisibility(View.VISIBLE);

        // Must run before this.profile is replaced so the relationship alerts compare against the
        // previous state. On first load this.profile is null and no alert shows.
        updateRelationship(profile);
        this.profile = profile;

        // If the renderer is not ready yet, the onReady callback registered in onResume loads the
        // lot instead, using the profile stored just above.
        if (surfaceView.getRenderer().ready()) {
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    loadParkingLot(profile.cars);
                }
            });
        }

        changeAvatarBtn.setVisibility(View.GONE);

        hideForAnimation();
    }

    /**
     * Syncs the block, message, add and remove buttons with a profile's relationship flags. When a
     * previous profile exists, it also posts at most one alert for a newly set flag, checked in
     * the order friend, request sent, blocked.
     */
    private void updateRelationship(final ProfileEvent profile) {


        if(profile.blocked) {
            blockBtn.setEnabled(false);
        } else {
            blockBtn.setEnabled(false);
            blockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bus.post(new DisplayConfirmationEvent("BLOCK USER?", new Runnable() {
                        @Override
                        public void run() {
                        }
                    }));
                }
            });
        }

        // Example: an old profile with friend false and a new one with friend true gives Friend
        // Added, even if blocked changed too.
        if(profile.friend && null != this.profile && !this.profile.friend) {
        	bus.post(new DisplayAlertEvent("Friend Added", -1));
        } else if(profile.sentFriendRequest && null != this.profile && !this.profile.sentFriendRequest) {
        	bus.post(new DisplayAlertEvent("Request Sent", -1));
        } else if(profile.blocked && null != this.profile && !this.profile.blocked) {
        	bus.post(new DisplayAlertEvent("User Blocked", -1));
        }

        // Messaging is only enabled for unblocked friends
        messageBtn.setEnabled(profile.friend && !profile.blocked);
        // The listener captures this profile object, so it reads the flags as they were when it
        // was set; each later updateRelationship call installs a new listener.
        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile.friend && profile.sentFriendRequest) {
                    bus.post(new DisplayPrivateChatEvent(SocialMessagingFragment.newInstance(profile.userId, profile.username, profile.avatarId, profile.avatarType)));
                }
            }
        });

        // Friends and pending requests see the remove button, whose prompt asks to remove or to
        // cancel depending on friend; everyone else sees add. In each branch exactly one of the
        // two is visible and enabled.
        if (profile.friend || profile.sentFriendRequest) {
            addBtn.setVisibility(View.GONE);
            addBtn.setEnabled(false);

            removeBtn.setVisibility(View.VISIBLE);
            removeBtn.setEnabled(true);
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bus.post(new DisplayConfirmationEvent(profile.friend ? "REMOVE FRIEND?" : "CANCEL REQUEST?", new Runnable() {
                        @Override
                        public void run() {
                        	// The result arrives as a RelationshipBreaksPacket and is handled by
                        	// onRelationshipBreaks.
                        	relationshipClient.sendRelationshipBreak(userId, 
                            		cbCreator.forEvent(RelationshipBreaksPacket.class, true));
                        }
                    }));
                }
            });

        } else {
            addBtn.setVisibility(View.VISIBLE);
            addBtn.setEnabled(true);
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The result arrives as a RelationshipAddPacket and is handled by
                	// onRelationshipAdd.
                	relationshipClient.sendRelationshipAdd(userId,
                    		cbCreator.forEvent(RelationshipAddPacket.class, true));
                }
            });


            removeBtn.setVisibility(View.GONE);
            removeBtn.setEnabled(false);
        }
    }

    /**
     * Builds a scene with one slot per car. For each car it loads the model named by its tech-tree
     * type, applies the car's customizations and adds it, then attaches the scene as renderer
     * layer 0. A failed asset load is logged and no layer is attached. It is called from the
     * renderer callback or queued onto the GL thread.
     */
    private void loadParkingLot(final List<Car> cars) {
        try {
            this.parkingLotScene = SceneManager.getInstance().loadParkingLotScene(cars.size());

            for (int i = 0; i < cars.size(); i++) {
                final Car car = cars.get(i);
                CarType carType = techTree.getCarType(car.typeId);
                Actor carActor = ModelManager.getInstance().loadActor(carType.actorFile);
                CarActor.applyCustomizations(carActor, car, techTree);

                parkingLotScene.addCar(carActor);
            }
            surfaceView.getRenderer().attachLayer(0, parkingLotScene);
        } catch (AssetLoadException e) {
            Log.wtf(TAG, "Could not load parking lot scene", e);
        } finally {

            // The finally block runs even when loading fails, so the intro animation and the
            // second loading event still follow. Posting through handler moves this view work off
            // the render thread onto the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playOpenAnimation();
                    bus.post(new DisplayLoadingEvent(1));
                }
            });

        }
    }

    /**
     * Runs the intro only once: the avatar sequence and the friend-button slide play in parallel.
     */
    private void playOpenAnimation() {
        if (!firstOpen) {
            return;
        }
        firstOpen = false;

        AnimatorSet finalAnimator = new AnimatorSet();

        finalAnimator.playTogether(getAvatarAnimator(),
                getFriendButtonsAnimator());

        finalAnimator.start();
    }

    /**
     * Set the initial positions of views before they slide in.
     */
    private void hideForAnimation() {
        if (!firstOpen) {
            return;
        }

        AnimatorSet hideSet = new AnimatorSet();

        // Each animator has equal start and end values, so starting the set just snaps the views
        // to their start state. The status box goes to 1% scale, the avatar 500 px to the left,
        // the change button transparent and the friend buttons 140 px to the right.
        hideSet.playTogether(
                ObjectAnimator.ofFloat(statusContainer,     "scaleX",           0.01f, 0.01f),
                ObjectAnimator.ofFloat(statusContainer,     "scaleY",           0.01f, 0.01f),
                ObjectAnimator.ofFloat(avatarContainer,     "translationX",     -500,  -500 ),
                ObjectAnimator.ofFloat(changeAvatarBtn,     "alpha",            0,     0    ),
                ObjectAnimator.ofFloat(friendBtns,          "translationX",     140,   140  )
        );
        hideSet.start();
    }

    /**
     * Three steps in order: the avatar slides from -500 to 0 with deceleration, then the status
     * box grows from 1% to full size with overshoot, then the change-avatar button fades in. The
     * first step also holds the status box and button at their hidden values while the avatar
     * moves.
     */
    private Animator getAvatarAnimator() {
        AnimatorSet avatarAnimator = new AnimatorSet();

        AnimatorSet avatarSlideIn = new AnimatorSet();
        avatarSlideIn.playTogether(
                ObjectAnimator.ofFloat(statusContainer,     "scaleX",           0.01f, 0.01f),
                ObjectAnimator.ofFloat(statusContainer,     "scaleY",           0.01f, 0.01f),
                ObjectAnimator.ofFloat(avatarContainer,     "translationX",     -500,  0    ),
                ObjectAnimator.ofFloat(changeAvatarBtn,     "alpha",            0,     0    )
        );
        avatarSlideIn.setInterpolator(new DecelerateInterpolator());

        AnimatorSet popStatusMessage = new AnimatorSet();
        popStatusMessage.playTogether(
                ObjectAnimator.ofFloat(statusContainer,     "scaleX",           0.01f, 1f   ),
                ObjectAnimator.ofFloat(statusContainer,     "scaleY",           0.01f, 1f   )
        );
        popStatusMessage.setInterpolator(new OvershootInterpolator());

        avatarAnimator.playSequentially(
                avatarSlideIn,
                popStatusMessage,
                ObjectAnimator.ofFloat(changeAvatarBtn,     "alpha",            0,     1    )
        );

        return avatarAnimator;
    }

    private Animator getFriendButtonsAnimator() {
        // Slides the friend buttons from 140 px right back to their laid-out place, matching the
        // offset set in hideForAnimation.
        ValueAnimator anim = ObjectAnimator.ofFloat(friendBtns, "translationX", 140 ,0);
        anim.setInterpolator(new DecelerateInterpolator());
        return anim;
    }

	@Subscribe
	public void onTutorialStateEvent(TutorialStateEvent ev)
	{
		// Shows the arrow while the tutorial's highlight_profile_stats flag is set and hides it
		// otherwise; if no animator exists yet, there is nothing to hide.
		if (ev.getFirstActionBoolData("highlight_profile_stats"))
		{
			if(arrowAnimator==null) //onResume was called so create a new arrowAnimator
				arrowAnimator = new TutorialArrowAnimator(tutorialArrow);
			arrowAnimator.showArrow(true);
		}
		else
		{
			if(arrowAnimator!=null)
				arrowAnimator.showArrow(false);
		}
	}

}
