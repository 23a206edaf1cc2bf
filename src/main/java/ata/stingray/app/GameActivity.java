/*
 * Hosts the main game screen: lifecycle callbacks start, resume, pause and stop the injected
 * managers (polling, dialogs, toasts, tutorial, billing), and bus subscribers answer display
 * events by swapping fragments in the game_fragment and modal_fragment containers or showing
 * dialog fragments. Status bar and bottom bar visibility follows a stack of
 * ChangeStatusBarStateEvent, seeded with SHOW in onCreate; change events push onto it and restore
 * events pop from it. A set of tags keeps the loading overlay shown while any tagged load is
 * pending. Login is rechecked on create, restart and resume, and returning to a running screen
 * relaunches the app unless the bypass flag or a just-finished login suppresses it.
 */
package ata.stingray.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.auth.AccountsGeneral;
import ata.apekit.base.BaseActivity;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.AuthenticationError;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.NoActveConnection;
import ata.apekit.events.media.LoadAudioBankEvent;
import ata.apekit.events.media.SetAudioBusMuteEvent;
import ata.apekit.events.media.SetAudioVcaFaderLevelEvent;
import ata.apekit.events.media.StartAudioInstanceEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.events.media.UnloadAudioBankEvent;
import ata.apekit.media.MediaManager;
import ata.apekit.notification.NotificationUtils;
import ata.apekit.notification.gcm.PushNotificationManager;
import ata.apekit.services.LaunchManager;
import ata.apekit.services.LoginManager;
import ata.apekit.services.PrivateMessageManager;
import ata.apekit.services.PublicChatManager;
import ata.apekit.services.WallPostManager;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.AppRaterDialog;
import ata.stingray.app.fragments.RateDialog;
import ata.stingray.app.fragments.common.ConfirmPurchaseFragment;
import ata.stingray.app.fragments.common.FeedbackFragment;
import ata.stingray.app.fragments.common.FuelGaugeFragment;
import ata.stingray.app.fragments.common.GeneralErrorDialogFragment;
import ata.stingray.app.fragments.common.GlobalChatFragment;
import ata.stingray.app.fragments.common.InsufficientFundsDialogFragment;
import ata.stingray.app.fragments.common.LevelUpFragment;
import ata.stingray.app.fragments.common.NPCDialogFragment;
import ata.stingray.app.fragments.common.NosRefillFragment;
import ata.stingray.app.fragments.common.SettingsFragment;
import ata.stingray.app.fragments.common.StatusBarFragment;
import ata.stingray.app.fragments.common.StoreFragment;
import ata.stingray.app.fragments.common.StoreSuccessDialog;
import ata.stingray.app.fragments.common.TransientNotificationsContainerView;
import ata.stingray.app.fragments.garage.DealershipBaseFragment;
import ata.stingray.app.fragments.garage.GarageBaseFragment;
import ata.stingray.app.fragments.marketplace.MarketplaceBidDialogFragment;
import ata.stingray.app.fragments.marketplace.MarketplaceFragment;
import ata.stingray.app.fragments.marketplace.MarketplaceSellDialogFragment;
import ata.stingray.app.fragments.notification.NotificationFragment;
import ata.stingray.app.fragments.profile.ProfileAchievementsFragment;
import ata.stingray.app.fragments.profile.ProfileFragment;
import ata.stingray.app.fragments.profile.ProfileWallFragment;
import ata.stingray.app.fragments.profile.ProfileWallPostFragment;
import ata.stingray.app.fragments.social.SocialFragment;
import ata.stingray.app.fragments.social.SocialMessagingFragment;
import ata.stingray.app.fragments.toolkit.AlertDialog;
import ata.stingray.app.fragments.toolkit.ConfirmationDialog;
import ata.stingray.app.fragments.turf.NewCarsUnlockedDialogFragment;
import ata.stingray.app.fragments.turf.RacePrepFragment;
import ata.stingray.app.fragments.turf.TurfsFragment;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.BackButtonDisabledEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.DisplayAlertEvent;
import ata.stingray.core.events.client.DisplayChatEvent;
import ata.stingray.core.events.client.DisplayConfirmPurchaseEvent;
import ata.stingray.core.events.client.DisplayConfirmationEvent;
import ata.stingray.core.events.client.DisplayFeedbackEvent;
import ata.stingray.core.events.client.DisplayFloatingNPCEvent;
import ata.stingray.core.events.client.DisplayForumEvent;
import ata.stingray.core.events.client.DisplayFuelGaugeEvent;
import ata.stingray.core.events.client.DisplayGeneralErrorEvent;
import ata.stingray.core.events.client.DisplayInsufficientFundsEvent;
import ata.stingray.core.events.client.DisplayLevelUpEvent;
import ata.stingray.core.events.client.DisplayListingsEvent;
import ata.stingray.core.events.client.DisplayMarketplaceBidEvent;
import ata.stingray.core.events.client.DisplayMarketplaceSellEvent;
import ata.stingray.core.events.client.DisplayNPCDialogEvent;
import ata.stingray.core.events.client.DisplayNewCarsUnlockedDialog;
import ata.stingray.core.events.client.DisplayNosRefillEvent;
import ata.stingray.core.events.client.DisplayNotificationEvent;
import ata.stingray.core.events.client.DisplayPrivateChatEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.DisplayProfileWallEvent;
import ata.stingray.core.events.client.DisplayProfileWallPostEvent;
import ata.stingray.core.events.client.DisplaySocialEvent;
import ata.stingray.core.events.client.DisplayStoreEvent;
import ata.stingray.core.events.client.HideFloatingNPCEvent;
import ata.stingray.core.events.client.RemoveFragmentEvent;
import ata.stingray.core.events.client.RenderQualityEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.SetBypassNextResumeConnectionEvent;
import ata.stingray.core.events.client.UnlockedCitiesEvent;
import ata.stingray.core.events.client.UpdateCurrentCarEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.events.client.billing.LaunchPurchaseFlowEvent;
import ata.stingray.core.events.client.billing.PlayStorePurchaseEvent;
import ata.stingray.core.events.client.billing.StartProvisionProductEvent;
import ata.stingray.core.events.client.dialog.EnableDialogsEvent;
import ata.stingray.core.events.client.dialog.EnqueueDialogEvent;
import ata.stingray.core.events.client.navigation.DisplayAppRaterDialog;
import ata.stingray.core.events.client.navigation.DisplayDealershipEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEvent;
import ata.stingray.core.events.client.navigation.DisplayProfileAchievementsEvent;
import ata.stingray.core.events.client.navigation.DisplayRateDialog;
import ata.stingray.core.events.client.navigation.DisplaySettingsEvent;
import ata.stingray.core.events.client.navigation.DisplaySolidLoadingEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfsEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.client.transients.EnableTransientNotificationEvent;
import ata.stingray.core.events.server.store.ProvisionProductEvent;
import ata.stingray.core.forum.ForumFragment;
import ata.stingray.core.resources.AudioConstants;
import ata.stingray.core.services.CarPartManager;
import ata.stingray.core.services.DialogManager;
import ata.stingray.core.services.DriverManager;
import ata.stingray.core.services.NoticeManager;
import ata.stingray.core.services.PlayStoreManager;
import ata.stingray.core.services.TransientNotificationManager;
import ata.stingray.core.tutorial.TutorialManager;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.util.ToastManager;
import ata.stingray.widget.LoadingView;
import ata.stingray.widget.NPCView;

import butterknife.InjectView;
import butterknife.Views;

import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;

public class GameActivity extends BaseActivity {

    public static final String TAG = GameActivity.class.getCanonicalName();
    /**
     * Request code for the in-app purchase flow; onActivityResult hands every result, with its
     * code, to playStoreManager.
     */
    public static final int REQUEST_CODE_IAB = 1000;

    /**
     * Starts at MEDIUM and is replaced by onSetRenderQuality, which loadSettings calls from
     * onStart with the stored graphics setting.
     */
    public GraphicsSettings.RenderQuality renderQuality = GraphicsSettings.RenderQuality.MEDIUM;

    @Inject ApeAssetManager apeAssetManager;
    @Inject NoticeManager noticeManager;
    @Inject PublicChatManager publicChatManager;
    @Inject PrivateMessageManager privateMessageManager;
    @Inject WallPostManager wallPostManager;
    @Inject TutorialManager tutorialManager;
    @Inject ConfigManager configManager;
    @Inject AccountsGeneral accountsGeneral;
    @Inject LoginManager loginManager;
    @Inject PushNotificationManager pushNotificationManager;
    @Inject DriverManager driverManager;
    @Inject MediaManager mediaManager;
    @Inject CarPartManager carPartManager;
    @Inject ApeUtility apeUtility;
    @Inject TransientNotificationManager transientNotificationManager;
    @Inject LaunchManager launchManager;
    @Inject PlayStoreManager playStoreManager;
    @Inject StingrayClient stingrayClient;
    @Inject CallbackCreator cbCreator;
    @Inject StingrayTechTree techTree;

    private int bottomBarSize = -1;
    /**
     * Whether back button presses are currently ignored.
     */
    private boolean backButtonDisabled = false;
    /**
     * History of requested bar states, top being the one in force. onRestoreStatusBarState pops
     * the top and then peeks the entry under it, so it needs at least two entries; with one left
     * the peek throws EmptyStackException.
     */
    private Stack<ChangeStatusBarStateEvent> statusBarStates = new Stack<ChangeStatusBarStateEvent>();
    /**
     * A fresh instance is created in onCreate, but after recreation it is replaced by the instance
     * the fragment manager restored, so the bar callbacks reach the fragment actually on screen.
     */
    private StatusBarFragment statusBarFragment;
    private boolean statusBarDisplayed = true;
    @InjectView(R.id.game_transient_notifications) TransientNotificationsContainerView transientNotificationsContainer;
    @InjectView(R.id.loading_widget) LoadingView loadingView;
    @InjectView(R.id.game_floating_npc_view) NPCView floatingNpcView;
    /**
     * Tracks whether the bottom bar is shown, so updateBottomBarState hides it only while it is
     * currently displayed.
     */
    private boolean bottomBarDisplayed = true;
    /**
     * Set once the first non-null user has been reported, so later UserEvents leave the
     * crash-report identity unchanged.
     */
    private boolean isCrashlyticsInitialized = false;
    /**
     * Tags of loads still pending; the loading view stays shown while this set is non-empty.
     * Because it is a set, a tag shown twice needs only one hide event to be cleared.
     */
    private Set<String> loadingEventTags = new HashSet<>();
    private ToastManager toastManager;
    private Animator statusBarAnimator;
    private int bottomBarWrapPosition;
    private DialogManager dialogManager;
    /**
     * City shown by turfs; set from UnlockedCitiesEvent, from the stored config or from the
     * fallback 3 in onResume, and used when back navigation rebuilds the turfs screen.
     */
    private int currentCityId;
    /**
     * Keyed by city id; stays null until an UnlockedCitiesEvent arrives, and onResume checks it
     * before trusting currentCityId.
     */
    private SparseArray<List<Integer>> unlockedCities;
    /**
     * Starts true so the first onResume after creation does not relaunch; onResume clears it after
     * each check, and SetBypassNextResumeConnectionEvent can set it again to skip one check.
     */
    private boolean bypassResumeConnection = true;

    /**
     * Sets up crash reporting, login and push registration, then inflates the layout and injects
     * the views before anything touches them. The status bar fragment is added only on a fresh
     * start, since the fragment manager restores it otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started before any of its setters are used, so the IsLoggedIn flag is
        // recorded even when checkLoggedIn relaunches the app.
        Crashlytics.start(this);
        Crashlytics.setBool("IsLoggedIn", loginManager.isLoggedIn());

        // Restart the app if we aren't logged in
        checkLoggedIn();

        // Check to see if gcm is registered and then attempt to register gcm
        if (!pushNotificationManager.isGcmRegistered()) {
            Log.i(TAG, "Attempting GCM registration");
            pushNotificationManager.registerGcm();
        } else {
            Log.i(TAG, "GCM is already registered.");
        }

        setContentView(R.layout.activity_game);
        // Drops the window's default background drawable so it is not drawn beneath the layout.
        getWindow().setBackgroundDrawable(null);
        // Fills the three @InjectView fields through GameActivity$$ViewInjector; it must follow
        // setContentView so the ids can be found in the inflated layout.
        Views.inject(this);

        statusBarFragment = StatusBarFragment.newInstance("TURFS");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.status_bar_wrapper, statusBarFragment, StatusBarFragment.TAG).commit();
        } else {
            // On recreation the restored fragment already sits in status_bar_wrapper, so adding it
            // again would duplicate it; looking it up by tag rebinds the field instead.
            statusBarFragment = (StatusBarFragment) getSupportFragmentManager().findFragmentByTag(StatusBarFragment.TAG);
        }

        // Both managers use the shared bus and this activity's fragment manager; they are created
        // here so that onResume and onPause can resume and pause them.
        dialogManager = new DialogManager(bus, getSupportFragmentManager());
        toastManager = new ToastManager(this, bus, getSupportFragmentManager());

        // Seeds the stack with SHOW, so the first change event has a previous state to compare
        // with and, while the stack holds only this entry, gets both bars forced.
        statusBarStates.push(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.SHOW));

        // Load the audio banks so we can use them
        bus.post(new LoadAudioBankEvent("audio/Desktop/Master Bank.strings.bank", "audio/sr_audio_lookup.json"));
        // The remaining banks are loaded through the bus as well; onDestroy unloads four banks by
        // bank name rather than by these file paths.
        bus.post(new LoadAudioBankEvent("audio/Desktop/Master Bank.bank"));
        bus.post(new LoadAudioBankEvent("audio/Desktop/Interface.bank"));
        bus.post(new LoadAudioBankEvent("audio/Desktop/Music.bank"));
        bus.post(new LoadAudioBankEvent("audio/Desktop/Music_Stream.bank"));
    }

    /**
     * Runs each time the activity becomes visible: starts the billing manager, which onStop stops
     * again, and applies the stored audio and graphics settings.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playStoreManager.start();
        bus.post(new SetAudioVcaFaderLevelEvent("Music", configManager.getMusicSetting()));
        bus.post(new SetAudioVcaFaderLevelEvent("Effects", configManager.getSoundSetting()));
        // Mute the race effects bus when the sound setting is 0
        bus.post(new SetAudioBusMuteEvent("Effects_Race", configManager.getSoundSetting() == 0));
        // loadSettings posts the same fader and mute events again and also applies render quality
        // and notification preferences.
        loadSettings();
    }

    /**
     * Rechecks login when coming back from the stopped state; onResume checks once more right
     * after.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        checkLoggedIn();
    }


    @Override
    protected void onResume() {
        super.onResume();
        checkLoggedIn();


        // Relaunches when the user comes back to a running activity, except on the first resume
        // after creation, after a bypass event, or right after a login finished. Example: create
        // sets the flag to true, so the first resume skips and clears it; pause and resume again
        // with no fresh login, and the flag is false, so relaunchApp runs.
        if (!bypassResumeConnection && !loginManager.hasJustFinishedLogin()) {
            Log.i(TAG, "User came back, do a resume connection");
            relaunchApp();
        }
        bypassResumeConnection = false;
        // Consumed on every resume, so a finished login suppresses only one relaunch check.
        loginManager.consumeJustFinishedLogin();

        NotificationUtils.clearNotifications(this);

        bus.post(new StartAudioInstanceEvent("Music", new float[]{AudioConstants.MASTER_MUSIC_PARAM_NORMAL}));
        // The part manager receives this activity on each resume, before its own resume call
        // below.
        carPartManager.setActivity(this);

        // A turfs screen is chosen only when the game container is empty; a fragment already in it
        // is left as it is.
        if (getSupportFragmentManager().findFragmentById(R.id.game_fragment) == null) {
            // With a city list known but the current id missing from it, the list's first key is
            // taken, which needs a non-empty list. Otherwise the stored id is read, with 3 as its
            // default.
            if (unlockedCities != null && unlockedCities.indexOfKey(currentCityId) < 0) {
                // We are in a bad state, switch to an available city
                currentCityId = unlockedCities.keyAt(0);
            } else {
                currentCityId = configManager.getCurrentCityId(3);
            }

            // Sanity Check the current city id
            if (unlockedCities == null || currentCityId < 0) {
                Crashlytics.setBool("UnlockedCitiesNull", unlockedCities == null);
                Crashlytics.setInt("CurrentCityId", currentCityId);
                Crashlytics.logException(new Exception("Invalid current city id"));
                currentCityId = 3;
            }

            // Show turfs and specified city
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.game_fragment, TurfsFragment.newInstance(R.id.game_fragment, currentCityId, false, null), TurfsFragment.TAG)
                    .commit();
        }

        // Each manager paused in onPause is resumed here; startPollingServices also reopens the
        // private message database that onPause closed.
        noticeManager.resume();
        startPollingServices();
        toastManager.resume();
        tutorialManager.resume();
        driverManager.resume();
        carPartManager.resume();
        playStoreManager.resume();
        dialogManager.resume();

        // The container is handed the activity's bus on every resume.
        transientNotificationsContainer.setBus(bus);

        // Records this launch with the app rater logic, passing the bus it works with.
        AppRaterDialog.appLaunch(this, bus);
    }

    /**
     * Dialogs and transient notifications are enabled only here, after the activity and its
     * fragments have resumed, so the fragment transactions they start run on a resumed activity.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        bus.post(new EnableDialogsEvent(true));
        bus.post(new EnableTransientNotificationEvent(true));

        // A launch intent with action ata.apekit.POST_BUS_EVENT carries a parcelable bus event in
        // the "event" extra, which is posted here once, when the screen it leads from has resumed.
        if (launchManager.getLastLaunchIntent() != null && !launchManager.isConsumed()) {
            Intent launchIntent = launchManager.getLastLaunchIntent();
            // A launch intent with any other action is left unconsumed and is checked again on
            // each later post-resume.
            if ("ata.apekit.POST_BUS_EVENT".equals(launchIntent.getAction())) {
                // Consuming the intent before the post means its event is posted at most once,
                // even if onPostResume runs again.
                launchManager.consumeLaunchIntent();
                bus.post(launchIntent.getParcelableExtra("event"));
            }
        }
    }

    /**
     * Undoes onResume: stops polling and closes the message database, pauses each manager, then
     * posts DismissAllDialogsEvent so the dialog listeners can close what is open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopPollingServices();
        noticeManager.pause();
        toastManager.pause();
        tutorialManager.pause();
        driverManager.pause();
        carPartManager.pause();
        playStoreManager.pause();
        dialogManager.pause();
        bus.post(new DismissAllDialogsEvent());
    }

    /**
     * Paired with stopPollingServices: the private message database is opened here and closed
     * there, so the two calls are meant to alternate.
     */
    private void startPollingServices() {
        publicChatManager.startPolling();
        privateMessageManager.startPolling();
        privateMessageManager.openDatabase();
        wallPostManager.startPolling();
        noticeManager.startPolling();
    }

    /**
     * Also called from onAuthenticationError, so polling can be stopped there before onPause stops
     * it again.
     */
    private void stopPollingServices() {
        publicChatManager.stopPolling();
        privateMessageManager.stopPolling();
        privateMessageManager.closeDatabase();
        wallPostManager.stopPolling();
        noticeManager.stopPolling();
    }

    /**
     * Releases the dialog manager and unloads banks by their bank names rather than by the file
     * paths passed when loading.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dialogManager.destroy();
        bus.post(new UnloadAudioBankEvent("Interface"));
        bus.post(new UnloadAudioBankEvent("Music"));
        bus.post(new UnloadAudioBankEvent("Music_Stream"));
        bus.post(new UnloadAudioBankEvent("Master_Bank"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        playStoreManager.stop();
    }

    /**
     * Every result, including one from the purchase flow started with REQUEST_CODE_IAB, is handed
     * to the billing manager together with its request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        playStoreManager.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fades the loading view in over 150 ms, making it visible when the animation starts, and
     * installs a touch listener that consumes every touch so the screen behind cannot be used
     * while it shows. onLoaded undoes both.
     */
    public void onLoad() {
        loadingView.setBackgroundColor(getResources().getColor(R.color.loading_gold));
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ObjectAnimator fade = new ObjectAnimator();
        fade = ObjectAnimator.ofFloat(loadingView,"alpha",0.0f,1.0f).setDuration(150);

        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                loadingView.setVisibility(View.VISIBLE);
            }
        });

        fade.start();
    }

    /**
     * Fades the view out over 300 ms; it becomes GONE and loses its touch blocker only when the
     * animation ends, so touches stay blocked during the fade.
     */
    public void onLoaded() {
        ObjectAnimator fade = new ObjectAnimator();
        fade = ObjectAnimator.ofFloat(loadingView,"alpha",1.0f,0.0f).setDuration(300);

        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loadingView.setVisibility(View.GONE);
                loadingView.setOnTouchListener(null);
            }
        });

        fade.start();
    }

    /**
     * Enables or disables handling of back button presses.
     */
    @Subscribe
    public void onBackButtonDisabled(BackButtonDisabledEvent ev) {
         // Read by onBackPressed, and by updateBottomBarState, which does not show the bottom bar
         // while this is set.
         backButtonDisabled = ev.disabled;
    }

    /**
     * Clears the back stack
     */
    public void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the immediate form
        // finishes before returning, so lookups that follow see the emptied stack.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Checks to see if you are logged in; if you aren't, the authorization
     * is invalidated and the app is restarted
     */
    private void checkLoggedIn() {
        // Invalidates the stored authorization and resets the login manager before relaunching, so
        // the restarted app does not find the old credentials.
        if (!loginManager.isLoggedIn()) {
            accountsGeneral.invalidateAuthorization(accountsGeneral.getAccountType());
            loginManager.reset();
            Log.i(TAG, "Restarting app because we aren't logged in");
            relaunchApp();
        }
    }

    /**
     * Starts the package's launch intent in a new task with no transition and finishes this
     * activity; if the package manager or the launch intent is null, nothing happens and the
     * activity stays.
     */
    private void relaunchApp() {
        String packageName = getBaseContext().getPackageName();
        PackageManager pm = getBaseContext().getPackageManager();
        if (pm != null) {
            Intent restart = pm.getLaunchIntentForPackage(packageName);
            if (restart != null) {
                restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                overridePendingTransition(0, 0);
                startActivity(restart);
                finish();
            }
        }
    }

    /**
     * A plain change (restoreFromState null) is compared with the current top and then pushed; a
     * restore carries the popped state to compare with and is not pushed again. A bar is updated
     * only when its visibility differs, except while the stack held just the seed entry, when both
     * bars are updated. Example: stack [SHOW], a HIDE event arrives, the size is 1, so both bars
     * are forced; a later SHOW event is compared with HIDE, and each bar updates only if its flag
     * differs.
     */
    @Subscribe
    public void onChangeStatusBarState(ChangeStatusBarStateEvent ev) throws EmptyStackException {
        ChangeStatusBarStateEvent prevState;
        boolean forceUpdate = false;
        if (ev.restoreFromState == null) {
            // Peeked before the push so that prevState is the state being replaced.
            prevState = statusBarStates.peek();
            if (statusBarStates.size() == 1) {
                forceUpdate = true;
            }
            statusBarStates.push(ev);
        } else {
            prevState = ev.restoreFromState;
        }
        if (forceUpdate || prevState.showStatusBar() != ev.showStatusBar()) {
            updateStatusBarState(ev);
        }
        if (forceUpdate || prevState.showBottomBar() != ev.showBottomBar()) {
            updateBottomBarState(ev);
        }
    }

    /**
     * Pops the current state and reapplies the one beneath it as a restore event carrying the
     * popped state, so onChangeStatusBarState compares against that state and leaves the stack as
     * it is.
     */
    @Subscribe
    public void onRestoreStatusBarState(RestoreStatusBarStateEvent ev) throws EmptyStackException {
        ChangeStatusBarStateEvent curState = statusBarStates.pop();
        ChangeStatusBarStateEvent prevState = statusBarStates.peek();
        onChangeStatusBarState(new ChangeStatusBarStateEvent(prevState.state, prevState.target, curState));
    }

    /**
     * Both values are read by onResume when it picks the city for a new turfs screen, and
     * currentCityId also by back navigation and by onDisplayTurfs.
     */
    @Subscribe
    public void onUnlockedCitiesEvent(UnlockedCitiesEvent ev) {
        this.unlockedCities = ev.unlockedCities;
        this.currentCityId = ev.currentCity;
    }

    @Subscribe
    public void onUserEvent(UserEvent ev) {
        // Only the first non-null user is reported; later users are ignored once the flag is set.
        if (ev.user != null && !isCrashlyticsInitialized) {
            Crashlytics.setUserIdentifier(Integer.toString(ev.user.id));
            Crashlytics.setUserName(ev.user.username);
            isCrashlyticsInitialized = true;
        }
    }

    /* Navigation Events
     * These events are used to change between the normal Fragments in the backstack
     * e.g. The Garage, Profile, Turfs, Dealerships all of which live in the main
     * game_fragment container view.
     */

    @Subscribe
    public void onDisplayTurfs(DisplayTurfsEvent ev) {
        // A city id of -1 means staying in the current city.
        if(ev.cityId == -1){
            ev.cityId = currentCityId;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TurfsFragment.TAG);
        if (fragment != null) {
            // A turfs fragment found by tag but not added is one held by the back stack, so the
            // back stack is cleared.
            if (!fragment.isAdded()) {
                clearBackStack();
            }

            // A new turfs fragment replaces the old one only when a city change is requested or a
            // positive city id differs from the current one. Example: current 3, event cityId 5,
            // so it is replaced; cityId 3 with changeCity false, so the existing fragment is kept.
            if (ev.changeCity || (ev.cityId > 0 && ev.cityId != currentCityId)) {

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.game_fragment,
                                TurfsFragment.newInstance(R.id.game_fragment, ev.cityId, ev.newCity, ev.nextEvent),
                                TurfsFragment.TAG)
                                .commit();
            }

            // In this branch the follow-up event is posted directly; in the other branch it is
            // passed to newInstance instead.
            if (ev.nextEvent != null) {
                bus.post(ev.nextEvent);
            }
        } else {
            // Registers a pending load with display 0 (show) so the overlay covers the screen
            // while turfs is built; a matching event with display 1 and the same tag clears it.
            onDisplayLoadingEvent(new DisplayLoadingEvent(0));
            if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
                clearBackStack();
            }

            // Whatever sits in the game container is removed in the same transaction that adds
            // turfs, so the two are never both in the container.
            fragment = getSupportFragmentManager().findFragmentById(R.id.game_fragment);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if(fragment != null){
                ft.remove(fragment);
            }

            ft.add(R.id.game_fragment, TurfsFragment.newInstance(R.id.game_fragment,
                    ev.cityId, ev.newCity, ev.nextEvent), TurfsFragment.TAG);
            ft.commit();
        }
    }

    @Subscribe
    public void onDisplayGarage(DisplayGarageEvent ev) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(GarageBaseFragment.TAG);
        // An existing garage is reached by popping every back-stack entry above it; the follow-up
        // event is then posted directly instead of being handed to a new fragment.
        if (fragment != null) {
            // The fragment was already added, so don't add it again
            getSupportFragmentManager().popBackStackImmediate(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
            );
            Log.e(TAG, Integer.toString(getSupportFragmentManager().getBackStackEntryCount()));

            if (ev.nextEvent != null) {
                bus.post(ev.nextEvent);
            }
        } else {
            getSupportFragmentManager().popBackStackImmediate(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
            );
            // Shows the overlay only when a new garage fragment is built, after the back stack has
            // been emptied.
            onDisplayLoadingEvent(new DisplayLoadingEvent(0));
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.game_fragment, GarageBaseFragment.newInstance(R.id.game_fragment, ev.nextEvent), GarageBaseFragment.TAG)
                    .commit();
        }
        // A positive car id selects that car after navigation, in both branches.
        if (ev.carId> 0) {
            bus.post(new UpdateCurrentCarEvent(ev.carId));
        }
    }

    @Subscribe
    public void onDisplayDealership(DisplayDealershipEvent ev) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DealershipBaseFragment.TAG);
        // Same pattern as the garage: an existing dealership gets the follow-up event directly,
        // and a new one receives it, together with the city id, through newInstance.
        if (fragment != null) {
            // If the fragment exists, it may be in the back stack,
            // so just pop everything from the backstack
            getSupportFragmentManager().popBackStackImmediate(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
            );
            if (ev.nextEvent != null) {
                bus.post(ev.nextEvent);
            }
        } else {
            onDisplayLoadingEvent(new DisplayLoadingEvent(0));
            getSupportFragmentManager().popBackStackImmediate(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
            );
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.game_fragment,
                            DealershipBaseFragment.newInstance(R.id.game_fragment, ev.cityId, ev.nextEvent),
                            DealershipBaseFragment.TAG)
                    .commit();
        }
    }

    /**
     * Acts as a toggle: requesting the profile already on top pops it; otherwise the race prep and
     * store fragments are removed and the profile replaces the game container under a back-stack
     * entry named ProfileFragment.TAG plus the user id. Example: top entry TAG+42 and event userId
     * 42 gives a pop; event userId 7 adds a new entry TAG+7.
     */
    @Subscribe
    public void onDisplayProfile(DisplayProfileEvent ev) {
        String lastFragmentTag = null;
        // A count of zero gives -1, which the check below treats as no entry on top.
        int backStackIndex = getSupportFragmentManager().getBackStackEntryCount() -1;
        // If the backstack is empty don't try and get the last fragment
        if (backStackIndex >= 0) {
            lastFragmentTag = getSupportFragmentManager().getBackStackEntryAt(backStackIndex).getName();
        }
        if (lastFragmentTag != null && lastFragmentTag.equals(ProfileFragment.TAG + ev.userId)) {
            // The same profile is on top of the back stack, pop it
            if (lastFragmentTag.equals(ProfileFragment.TAG + ev.userId)) {
                getSupportFragmentManager().popBackStack();
            }
        } else {
            // Posted on the bus rather than called directly as the turfs and garage handlers do;
            // it reaches onDisplayLoadingEvent through its subscription.
            bus.post(new DisplayLoadingEvent(0));
            Fragment racePrep = getSupportFragmentManager().findFragmentByTag(RacePrepFragment.TAG);
            Fragment store = getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Remove the RacePrep and Store fragments if present
            if(racePrep != null){
                transaction.remove(racePrep);
            }
            if(store != null) {
                transaction.remove(store);
            }
            // The fragment gets no tag; this handler recognises it by its back-stack entry name.
            transaction.replace(R.id.game_fragment,
                    ProfileFragment.newInstance(ev.userId,
                            R.id.game_fragment,
                            R.id.modal_fragment,
                            ev.nextEvent
                    )
            );
            // The back stack entry name includes the userId
            transaction.addToBackStack(ProfileFragment.TAG + ev.userId);
            transaction.commit();
        }
    }

    @Subscribe
    public void onDisplayProfileWall(DisplayProfileWallEvent ev) {
        // Uses the same entry name as the profile, so a following DisplayProfileEvent for that
        // user finds it on top and pops it instead of opening a profile.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.game_fragment, ProfileWallFragment.newInstance(ev.userId))
            .addToBackStack(ProfileFragment.TAG + ev.userId)
            .commit();
    }

    @Subscribe
    public void onDisplayProfileAchievementsEvent(DisplayProfileAchievementsEvent ev) {
        // Added over the current game fragment instead of replacing it, so the screen beneath
        // stays attached until back pops this entry.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.game_fragment, ProfileAchievementsFragment.newInstance())
                .addToBackStack(ProfileAchievementsFragment.TAG)
                .commit();
    }

    @Subscribe
    public void onDisplayProfileWallPost(DisplayProfileWallPostEvent ev) {
        // Goes into the modal container under an unnamed entry, so a back press removes it and
        // leaves the game fragment in place.
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.modal_fragment, ProfileWallPostFragment.newInstance(ev.userId), ProfileWallPostFragment.TAG)
            .addToBackStack(null)
            .commit();
    }

    @Subscribe
    public void onDisplayFeedback(DisplayFeedbackEvent ev) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.modal_fragment, new FeedbackFragment(), FeedbackFragment.TAG)
                .addToBackStack(FeedbackFragment.TAG)
                .commit();
    }

    @Subscribe
    public void onDisplayAppRaterDialog(DisplayAppRaterDialog ev) {
        AppRaterDialog newDialog = AppRaterDialog.newInstance();
        newDialog.show(getSupportFragmentManager(), AppRaterDialog.TAG);
    }

    @Subscribe
    public void onDisplayRateDialog(DisplayRateDialog ev) {
        RateDialog newDialog = RateDialog.newInstance();
        newDialog.show(getSupportFragmentManager(), RateDialog.TAG);
    }

    @Subscribe
    public void onDisplaySettings(DisplaySettingsEvent ev) {
        // isInstance is false for null, so a settings fragment is added both when the tag is
        // missing and when another class holds it; an existing settings fragment blocks a
        // duplicate.
        Class<SettingsFragment> cls = SettingsFragment.class;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);

        if (!cls.isInstance(fragment)) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.modal_fragment, new SettingsFragment(), SettingsFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onSetRenderQuality(RenderQualityEvent ev) {
        // Converts the stored integer into the enum, applies it through GraphicsSettings and
        // records it for crash reports; loadSettings calls this method directly rather than
        // through the bus.
        renderQuality = GraphicsSettings.intToRenderQuality(ev.quality);
        GraphicsSettings.setRenderQuality(renderQuality);
        Crashlytics.setString("GraphicsSettings", renderQuality.toString());
    }

    @Subscribe
    public void onDisplayFuelGauge(DisplayFuelGaugeEvent ev) {
        Class<FuelGaugeFragment> cls = FuelGaugeFragment.class;
        // Same duplicate guard as settings, keyed on the fuel gauge tag.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FuelGaugeFragment.TAG);

        if (!cls.isInstance(fragment)) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.modal_fragment, new FuelGaugeFragment(), FuelGaugeFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onDisplayInsufficientFunds(DisplayInsufficientFundsEvent ev) {
        InsufficientFundsDialogFragment fragment = InsufficientFundsDialogFragment.newInstance(ev.fundType, ev.fundAmount);
        fragment.show(getSupportFragmentManager(), InsufficientFundsDialogFragment.TAG);
    }

    @Subscribe
    public void onDisplayGeneralError(DisplayGeneralErrorEvent ev) {
        GeneralErrorDialogFragment fragment = GeneralErrorDialogFragment.newInstance(ev.errorMessage, ev.buttonText, ev.showButton);
        fragment.show(getSupportFragmentManager(), GeneralErrorDialogFragment.TAG);
    }

    @Subscribe
    public void onDisplayConfirmPurchase(DisplayConfirmPurchaseEvent ev) {
        // The confirm callback from the event is handed to the fragment, which is added as a modal
        // on the back stack.
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.modal_fragment, ConfirmPurchaseFragment.newInstance(
                    ev.displayImageResourceId,
                    ev.descriptionText,
                    ev.cashCost,
                    ev.premiumCost,
                    ev.onConfirm),
                    ConfirmPurchaseFragment.TAG
            )
            .addToBackStack(null)
            .commit();
    }

    @Subscribe
    public void onDisplayNosRefill(DisplayNosRefillEvent ev) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.modal_fragment, NosRefillFragment.newInstance(ev.carId), NosRefillFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Subscribe
    public void onDisplayMessaging(DisplayPrivateChatEvent ev) {
        // The event supplies the fragment instance itself rather than the data to build one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.game_fragment, ev.messagingFragment, SocialMessagingFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Subscribe
    public void onDisplayNotification(DisplayNotificationEvent ev){
        Class<NotificationFragment> cls = NotificationFragment.class;
        // Unlike settings, this checks whichever fragment the modal container reports, by id, so a
        // notification fragment is added only when that fragment is not already one.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.modal_fragment);

        if (!cls.isInstance(fragment)) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.modal_fragment, new NotificationFragment())
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onDisplaySocial(DisplaySocialEvent ev) {
        String lastFragmentTag = null;
        int backStackIndex = getSupportFragmentManager().getBackStackEntryCount() - 1;
        // If the backstack is empty don't try and get the last fragment
        if (backStackIndex >= 0) {
            lastFragmentTag = getSupportFragmentManager().getBackStackEntryAt(backStackIndex).getName();
        }

        // When social is the top entry the follow-up is posted directly; otherwise it is passed
        // into the new SocialFragment, and only then is an entry added.
        if(lastFragmentTag != null && lastFragmentTag.equals(SocialFragment.TAG)) {
            if (ev.nextEvent != null) {
                bus.post(ev.nextEvent);
            }
        } else {
            // Only add a back stack entry if social isn't already on top
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.game_fragment, SocialFragment.newInstance(ev.defaultTab, ev.nextEvent))
                    .addToBackStack(SocialFragment.TAG)
                    .commit();
        }
    }

    @Subscribe
    public void onDisplayChat(DisplayChatEvent ev) {
        // Added over the current game fragment rather than replacing it.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.game_fragment, new GlobalChatFragment(), GlobalChatFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Subscribe
    public void onDisplayListings(DisplayListingsEvent ev) {
        // Nothing happens when the fragment manager already knows a fragment under the marketplace
        // tag.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MarketplaceFragment.TAG);
        if (fragment == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.game_fragment, MarketplaceFragment.newInstance(R.id.game_fragment), MarketplaceFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Subscribe
    public void onDisplayMarketplaceBidEvent(DisplayMarketplaceBidEvent ev) {
        FragmentManager fm = getSupportFragmentManager();
        MarketplaceBidDialogFragment bidDialog = MarketplaceBidDialogFragment.newInstance(ev.component);
        bidDialog.show(fm, MarketplaceBidDialogFragment.TAG);
    }

    @Subscribe
    public void onDisplayMarketplaceSellEvent(DisplayMarketplaceSellEvent ev) {
        FragmentManager fm = getSupportFragmentManager();
        MarketplaceSellDialogFragment bidDialog = MarketplaceSellDialogFragment.newInstance(ev.component, ev.relistAmount);
        bidDialog.show(fm, MarketplaceSellDialogFragment.TAG);
    }

    @Subscribe
    public void onDisplayForum(DisplayForumEvent ev) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.game_fragment, new ForumFragment(), ForumFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Subscribe
    public void onDisplayNPCDialog(DisplayNPCDialogEvent ev) {
        NPCDialogFragment dialog = NPCDialogFragment.newInstance(ev);
        // With enqueue set, the dialog is posted in an EnqueueDialogEvent with its priority for
        // the queue listener to show; otherwise it is shown at once.
        if (ev.enqueue) {
            // Need to enqueue the dialog instead of immediately showing
            bus.post(new EnqueueDialogEvent(dialog, ev.enqueuePriority));
        } else {
            FragmentManager fm = getSupportFragmentManager();
            dialog.show(fm, NPCDialogFragment.TAG);
        }
    }

    @Subscribe
    public void onDisplayLevelUp(DisplayLevelUpEvent ev) {
        // Guarded by tag, so a second level-up while the first is shown is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(LevelUpFragment.TAG);
        if (fragment == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.modal_fragment, LevelUpFragment.newInstance(ev.currentDriver, ev.newDriver), LevelUpFragment.TAG)
                    .addToBackStack(LevelUpFragment.TAG)
                    .commit();
        }
    }

    @Subscribe
    public void onRemoveFragmentEvent(RemoveFragmentEvent ev) {
        // Get the fragment by the tag
        Fragment frag = getSupportFragmentManager().findFragmentByTag(ev.tag);
        if (frag != null) {
            // Remove the specified fragment
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
            // Running the transaction now makes the removal take effect before the handler
            // returns, so code that follows sees the fragment gone.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Subscribe
    public void onNoActiveConnection(NoActveConnection ev){
    }

    @Subscribe
    public void onAuthenticationError(AuthenticationError error){
        // Polling is stopped and the authorization invalidated as soon as the error arrives,
        // before the user answers the dialog.
        stopPollingServices();
        accountsGeneral.invalidateAuthorization(accountsGeneral.getAccountType());
        // Only one restart dialog is shown; its message comes from the server error in
        // error.response, which has to be present.
        if(getSupportFragmentManager().findFragmentByTag(GeneralErrorDialogFragment.TAG) == null) {
            GeneralErrorDialogFragment authErrorDialogFragment = GeneralErrorDialogFragment.newInstance(apeUtility.getServerExceptionString(error.response.error), "RESTART", true);
            authErrorDialogFragment.setListener(new GeneralErrorDialogFragment.GeneralErrorDialogFragmentDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissing the dialog closes the other dialogs, invalidates authorization
                    // again and starts LaunchActivity; cancelling follows the same path.
                    bus.post(new DismissAllDialogsEvent());
                    accountsGeneral.invalidateAuthorization(accountsGeneral.getAccountType());
                    Intent restart = new Intent(GameActivity.this, LaunchActivity.class);
                    overridePendingTransition(0, 0);
                    startActivity(restart);
                }

                @Override
                public void onCancel() {
                    onDismiss();
                }
            });
            authErrorDialogFragment.show(getSupportFragmentManager(), GeneralErrorDialogFragment.TAG);
            // Several polls fail with the same 401 at once: the tag check above only sees this
            // dialog once its transaction has run.
            getSupportFragmentManager().executePendingTransactions();
        }
    }



    @Subscribe
    public void onDisplayTransientNotification(DisplayTransientNotification ev) {
        // Plays the entry sound, then adds the notification to the container, which received the
        // bus in onResume.
        bus.post(new StartAudioOneShotEvent("Transient_Notification_Entry_Anim"));
        transientNotificationsContainer.add(ev.drawableId, ev.message, ev.emphasize, ev.action);
    }

    @Subscribe
    public void onDisplayConfirmationEvent(DisplayConfirmationEvent ev) {
        ConfirmationDialog fragment = ConfirmationDialog.newInstance(ev.title, ev.action);
        fragment.show(getSupportFragmentManager(), ConfirmationDialog.TAG);
    }

    @Subscribe
    public void onDisplayAlertEvent(DisplayAlertEvent ev) {
        AlertDialog fragment = AlertDialog.newInstance(ev.title, ev.iconResourceId);
        fragment.show(getSupportFragmentManager(), AlertDialog.TAG);
    }

    @Subscribe
    public void onDisplayStoreEvent(DisplayStoreEvent ev) {
        // Toggles between adding the store under a named entry and, if the store is present,
        // popping back to that entry; flag 0 keeps the store's own entry on the stack.
        if (getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG) == null) {
            bus.post(new DisplayLoadingEvent(0));
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.game_fragment, StoreFragment.newInstance(ev.defaultState), StoreFragment.TAG)
                    .addToBackStack(StoreFragment.TAG)
                    .commit();
        } else {
            getSupportFragmentManager().popBackStack(StoreFragment.TAG, 0);
        }
    }

    @Subscribe
    public void onDisplayNewCarsUnlockedDialog(DisplayNewCarsUnlockedDialog ev){
        FragmentManager fm = getSupportFragmentManager();
        NewCarsUnlockedDialogFragment dialog = NewCarsUnlockedDialogFragment.newInstance(ev.newCars);
        dialog.show(fm, NewCarsUnlockedDialogFragment.TAG);
    }


    /**
     * Back goes first to the modal fragment, then to the game fragment; either can consume it
     * through onInterceptBackButtonPressed. With an empty back stack, a non-turfs screen is
     * swapped for turfs in the current city and turfs itself asks before leaving; with entries,
     * the default handling pops one. Both paths are skipped while back is disabled.
     */
    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.modal_fragment);

        if (f instanceof BaseFragment) {
            if (((BaseFragment) f).onInterceptBackButtonPressed()) {
                // BaseFragment has handled the button press, no need to handle it
                return;
            }
        }

        f = getSupportFragmentManager().findFragmentById(R.id.game_fragment);
        if (f instanceof BaseFragment) {
            if (((BaseFragment) f).onInterceptBackButtonPressed()) {
                // BaseFragment has handled the button press, no need to handle it
                return;
            }
        }

        // If there are no fragments or we're explicitly disabling the back button
        // do not call the default back button pressed handler.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0 && !backButtonDisabled) {
            // Throw the user back to turfs if they hit the back button and they
            // aren't currently on turfs
            if (!(f instanceof TurfsFragment)) {
                // Turfs is added without a back-stack entry, so the next back press on it reaches
                // the quit confirmation.
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(f)
                        .add(
                                R.id.game_fragment,
                                TurfsFragment.newInstance(R.id.game_fragment, currentCityId, false, null), TurfsFragment.TAG
                        )
                        .commit();
            } else {
                 bus.post(new DisplayConfirmationEvent("Do you want to quit?", new Runnable() {
                    @Override
                    public void run() {
                        // Confirming sends the user to the home screen instead of finishing, so
                        // the activity stays in its task.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        startActivity(i);
                    }
                }));
            }
        }
        // Checked after the block above; a transaction committed there has not run yet, so the
        // count is still zero and the default handler is not called for the same press.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0 && !backButtonDisabled) {
            super.onBackPressed();
        }
    }

    /**
     * Returning false stops the default menu UI from appearing.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Stops the default UI for the menu button.
        return false;
    }

    /**
     * Sets the visibility status of the status bar.
     */
    public void updateStatusBarState(ChangeStatusBarStateEvent ev) {
        // INVISIBLE keeps the wrapper's space in the layout, unlike the bottom bar, which uses
        // GONE; the status bar fragment is told of each change.
        FrameLayout titleBarWrapper = (FrameLayout) findViewById(R.id.status_bar_wrapper);
        if (!ev.showStatusBar()) {
            titleBarWrapper.setVisibility(View.INVISIBLE);
            statusBarFragment.onHidden();
        } else {
            titleBarWrapper.setVisibility(View.VISIBLE);
            statusBarFragment.onVisible();
        }
    }

    /**
     * Sets the visibility status of the bottom bar.
     */
    public void updateBottomBarState(ChangeStatusBarStateEvent ev) {
        // The bar is hidden only when the event asks to hide and the bar is currently displayed;
        // in every other case it is shown, unless back presses are disabled, in which case it is
        // left as it is.
        LinearLayout bottomBarWrapper = (LinearLayout) findViewById(R.id.bottom_bar_wrapper);
        if (!ev.showBottomBar() && bottomBarDisplayed) {
            bottomBarDisplayed = false;
            bottomBarWrapper.setVisibility(View.GONE);
        } else if (!backButtonDisabled) {
            bottomBarDisplayed = true;
            bottomBarWrapper.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onDisplayLoadingEvent(DisplayLoadingEvent ev) {
        // Display 0 adds the tag and any other value removes it, and the view is shown in
        // non-blocking mode while any tag remains. Example: show a, show b, hide a leaves {b},
        // still shown; hide b empties the set and the view is hidden.
        if(ev.display == 0){
            loadingEventTags.add(ev.tag);
        }
        else {
            loadingEventTags.remove(ev.tag);
        }

        if(!loadingEventTags.isEmpty()){
            loadingView.show(false);
        } else  {
            loadingView.hide(false);
        }
        loadingView.invalidate();
    }

    /**
     * Shows or hides the loading view in blocking mode, then posts the
     * follow-up event if there is one.
     * @param ev
     */
    @Subscribe
    public void onDisplayBlockingLoadingEvent(DisplaySolidLoadingEvent ev) {
        // Switches the view directly in blocking mode, without consulting loadingEventTags, and
        // then posts the follow-up event either way.
        if(ev.display == 0){
            loadingView.show(true);
        }
        else {
            loadingView.hide(true);
        }
        if (ev.nextEvent != null) {
            // if we have a follow up event, post it
            bus.post(ev.nextEvent);
        }
    }


    private void loadSettings() {
        // Called directly rather than posted, so the render quality is applied before this method
        // returns.
        onSetRenderQuality(new RenderQualityEvent(configManager.getGraphicsSetting()));

        // Set Audio

        bus.post(new SetAudioVcaFaderLevelEvent("Music", configManager.getMusicSetting()));
        bus.post(new SetAudioVcaFaderLevelEvent("Effects", configManager.getSoundSetting()));
        // Mute the race effects bus when the sound setting is 0
        bus.post(new SetAudioBusMuteEvent("Effects_Race", configManager.getSoundSetting() == 0));


        // Set Notification preferences
        if (configManager.getNotificationSetting() == -1) {
            // No setting stored yet, so set the notification setting to 1 (on)
            configManager.putNotificationSetting(1);
        }

        // A missing setting (-1) has just been stored as 1; any stored value other than 1 disables
        // notifications.
        NotificationUtils.setNotificationEnabled(this, configManager.getNotificationSetting() == 1);
    }

    /*********
     * Google Play and Billing
     *********/

    @Subscribe
    public void onLaunchPurchaseFlow(LaunchPurchaseFlowEvent ev) {
        // Passes REQUEST_CODE_IAB so that the result arriving in onActivityResult reaches the
        // billing manager with that code.
        playStoreManager.launchPurchaseFlow(this, ev.productId, REQUEST_CODE_IAB, "Test Purchase");
    }

    @Subscribe
    public void onPurchaseCompletedEvent(PlayStorePurchaseEvent ev) {
        // A failure shows an NPC dialog and a success is sent for provisioning; a result that is
        // neither does nothing.
        if (ev.isFailure()) {
            bus.post(new DisplayNPCDialogEvent.Builder("Try again later", "Purchase could not be completed at this time. Please try again later.", "Close").build());
        } else if (ev.isSuccess()) {
            playStoreManager.provisionPurchase(ev.purchase);
        }
    }

    @Subscribe
    public void onStartProvisionProductEvent(StartProvisionProductEvent ev) {
        // Tagged provision_product so that onProvisionProductEvent can clear exactly this pending
        // load and leave any others.
        onDisplayLoadingEvent(new DisplayLoadingEvent(0, "provision_product"));
    }


    @Subscribe
    public void onProvisionProductEvent(ProvisionProductEvent ev) {
        // The tag is cleared before the outcome is shown, for both success and error.
        onDisplayLoadingEvent(new DisplayLoadingEvent(1, "provision_product"));

        if (ev.error == null) {
            StoreSuccessDialog dialog = StoreSuccessDialog.newInstance(ev.rewardedAmount);
            dialog.show(getSupportFragmentManager(), StoreSuccessDialog.TAG);
        } else {
            bus.post(new DisplayNPCDialogEvent.Builder("Try again later", "Purchase could not be completed at this time. Please try again later.", "Close").build());
        }
    }

    @Subscribe
    public void onDisplayFloatingNpcDialog(DisplayFloatingNPCEvent ev) {
        floatingNpcView.setVisibility(View.VISIBLE);
        floatingNpcView.setTitle(ev.title);
        floatingNpcView.setDialog(ev.message);
        floatingNpcView.setActionButtonLabel(null);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatingNpcView.getLayoutParams();
        // Only the top margin changes, set to the event's offset on the view's existing layout
        // params; the other three margins keep their values.
        params.setMargins(params.leftMargin, ev.yOffset, params.rightMargin, params.bottomMargin);
    }

    @Subscribe
    public void onHideFloatingNpcDialog(HideFloatingNPCEvent ev) {
        floatingNpcView.setVisibility(View.GONE);
    }

    @Subscribe
    public void onBypassNextResumeConnectionEvent(SetBypassNextResumeConnectionEvent ev) {
        // Sets the flag that onResume reads and then clears, so it affects only the next resume.
        bypassResumeConnection = ev.bypass;
    }

}
