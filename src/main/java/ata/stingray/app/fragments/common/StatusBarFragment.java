/*
 * Shows the player's title, avatar, level, experience, cash, premium, fuel and unread counts,
 * updating them from bus events and posting navigation events when parts are tapped. The first
 * driver or bank event sets the views directly. Later changes become Animators held in
 * queuedAnimators, at most one per UpdateType. These play one at a time, and only while the bar is
 * visible, queuing is not requested and nothing else is animating. currentDriver and
 * currentBankAccount track what is shown and newDriver tracks the latest data; a level-up waits
 * until the queue drains. A Handler runs the fuel countdown and avatar glow runnables.
 */
package ata.stingray.app.fragments.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.UnreadPrivateMessagesEvent;
import ata.apekit.events.media.StartAudioInstanceEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.events.media.TriggerAudioCueEvent;
import ata.apekit.resources.User;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.app.GameActivity;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.core.events.client.DisplayFuelGaugeEvent;
import ata.stingray.core.events.client.DisplayLevelUpEvent;
import ata.stingray.core.events.client.DisplayNotificationEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.DisplaySocialEvent;
import ata.stingray.core.events.client.DisplayStoreEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.NoticesUnreadCountEvent;
import ata.stingray.core.events.client.QueueUpdateAnimationsEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.events.client.navigation.DisplaySettingsEvent;
import ata.stingray.core.resources.BankAccount;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.services.DriverManager;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.util.CurrencyFormatter;
import ata.stingray.util.LongTypeEvaluator;
import ata.stingray.util.SetVisibilityAnimationListener;
import ata.stingray.util.ViewOnTouchSoundEventListener;
import ata.stingray.widget.SegmentedLevelCircleIndicator;
import ata.stingray.widget.SegmentedResourceBar;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * StatusBar that displays user and game stats at the top of the activity.
 */
public class StatusBarFragment extends BaseFragment {

    public static final String TAG = StatusBarFragment.class.getCanonicalName();

    // CONSTANTS
    public static final String ARG_TITLE = "arg_title";

    /**
     * Delay in milliseconds between glow frames. statsHighlight also uses it as the width of the
     * window near each whole second in which the glow may stop.
     */
    private static final int ANIMATION_FRAME_LENGTH = 33; // 30fps

    // VIEW INJECTION
    @InjectView(R.id.statusbar_title) TextView titleText;
    @InjectView(R.id.statusbar_title_arrow) ImageView titleArrow;

    @InjectView(R.id.statusbar_user_avatar) ImageButton avatarView;
    @InjectView(R.id.statusbar_user_avatar_highlight) ImageView avatarHighlight;
    @InjectView(R.id.statusbar_exp_meter) SegmentedLevelCircleIndicator expMeter;
    @InjectView(R.id.statusbar_user_avatar_explosion) ImageView driverExplosionImageView;
    @InjectView(R.id.statusbar_user_level) TextView levelView;

    @InjectView(R.id.statusbar_cash_container) FrameLayout cashContainer;
    @InjectView(R.id.statusbar_cash_text) TextView cashText;
    @InjectView(R.id.statusbar_cash_animator) LinearLayout cashAnimator;
    @InjectView(R.id.statusbar_cash_highlight) ImageView cashHighlight;

    @InjectView(R.id.statusbar_premium_container) FrameLayout premiumContainer;
    @InjectView(R.id.statusbar_premium_text) TextView premiumText;
    @InjectView(R.id.statusbar_premium_animator) LinearLayout premiumAnimator;
    @InjectView(R.id.statusbar_premium_highlight) ImageView premiumHighlight;

    @InjectView(R.id.statusbar_notification_btn) ImageButton notificationBtn;
    @InjectView(R.id.statusbar_notification_badge) TextView notificationBadge;

    @InjectView(R.id.statusbar_social_btn) ImageButton socialBtn;
    @InjectView(R.id.statusbar_pm_badge) TextView socialBadge;

    @InjectView(R.id.statusbar_fuel_container) LinearLayout fuelContainer;
    @InjectView(R.id.statusbar_fuel_ratio) TextView fuelRatio;
    @InjectView(R.id.statusbar_fuel_time) TextView fuelTime;
    @InjectView(R.id.statusbar_fuel_resource_bar) SegmentedResourceBar fuelBar;

    @InjectView(R.id.statusbar_avatar_tutorial_arrow_container) ViewGroup avatarTutorialContainer;
    @InjectView(R.id.statusbar_avatar_tutorial_arrow) ImageView avatarTutorialArrow;

    // DEPENDENCY INJECTION
    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject AccountStore accountStore;
    @Inject DriverManager driverManager;
    @Inject DateManager dateManager;

    private GameActivity activity;

    /**
     * Pushed by UpdateStatusBarTitleEvent and popped by RestoreStatusBarTitleEvent, so nested
     * screens can hand the title back to the one beneath them.
     */
    private Stack<String> titleStack = new Stack<String>();

    /**
     * -1 means no driver event has been seen yet. The first event then sets the fuel text without
     * queuing a pulse.
     */
    private int fuel = -1;
    private User currentUser;

    private Driver currentDriver;
    private BankAccount currentBankAccount;

    /**
     * Latest driver from DriversEvent. It can run ahead of currentDriver while an experience
     * animation is queued or a level-up is pending, and the fuel timer reads energy from it.
     */
    private Driver newDriver;
    private String title;
    private ApeBitmap avatarApeBitmap;
    private Handler handler = new Handler();
    /**
     * Set when a queued driver change crosses a level. finishQueuedAnimation clears it after
     * posting the level-up event.
     */
    private boolean levelup;

    /**
     * Keyed by the enum, so put replaces any pending animator of the same type, and the newest
     * change wins. pollFirstEntry takes the lowest ordinal first, giving the order DRIVER, MONEY,
     * FUEL.
     */
    private TreeMap<UpdateType, Animator> queuedAnimators = new TreeMap<UpdateType, Animator>();
    private boolean isHiddenFromView = false;
    private boolean isQueuingUpdateAnimations = false;
    /**
     * Non-null while a queued animator is running. Its end listener clears this field, which lets
     * the next entry play.
     */
    private Animator currentAnimator = null;

    private enum UpdateType {
        DRIVER,
        MONEY,
        FUEL
    };

    /**
     * Pulses the avatar highlight with alpha = |cos(seconds * 180 degrees)|, a full cycle each
     * second. For example, timeDiff 0 gives alpha 255 and timeDiff 500 gives cos 90° = 0. While
     * the glow is on it reposts every frame. Once the glow is off it keeps reposting until a frame
     * lands within the first 33 ms of a second, and then it hides the highlight.
     */
    Runnable statsHighlight = new Runnable() {
        @Override
        public void run() {
            long timeDiff = System.currentTimeMillis()  - statsGlowStartTime;
            float alpha =  (float) Math.abs(Math.cos(Math.toRadians((timeDiff / 1000f) * 180)));
            avatarHighlight.getBackground().setAlpha((int)(alpha * 255) % 256);

            if (statsGlowPlaying || timeDiff % 1000 > ANIMATION_FRAME_LENGTH) {
                handler.postDelayed(statsHighlight, ANIMATION_FRAME_LENGTH);
            } else {
                avatarHighlight.getBackground().setAlpha(0);
                avatarHighlight.setVisibility(View.INVISIBLE);
            }
        }
    };
    private long statsGlowStartTime;
    private boolean statsGlowPlaying = false;

    /**
     * The title goes in the argument bundle so it survives re-creation. onViewCreated reads it
     * only when no XML title attribute was set.
     */
    public static StatusBarFragment newInstance(String title) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, title);

        StatusBarFragment fragment = new StatusBarFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray styledAttributes = activity.obtainStyledAttributes(attrs, R.styleable.StatusBarFragment);

        fuelContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fuelBar.invalidate();
                return true;
            }
        });

        // Index 0 of the StatusBarFragment styleable is taken as the title, which onViewCreated
        // prefers over ARG_TITLE. recycle hands the TypedArray back to the system.
        if (styledAttributes != null) {
            title = styledAttributes.getString(0);
            styledAttributes.recycle();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a GameActivity; any other activity fails this cast with a
        // ClassCastException.
        this.activity = (GameActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statusbar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills every @InjectView field and attaches the @OnClick handlers. All view access below
        // depends on it running first.
        Views.inject(this, view);

        // Title precedence: the XML attribute from onInflate, then the ARG_TITLE argument, else an
        // empty string.
        if (title != null) {
            titleText.setText(title);
        } else if (getArguments() != null  && getArguments().getString(ARG_TITLE) != null) {
            titleText.setText(getArguments().getString(ARG_TITLE));
        } else {
            titleText.setText("");
        }

        // These touch listeners only post sound events. Navigation still comes from the click
        // listeners that Views.inject attached.
        fuelContainer.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Status_Bar_Store_Click"));
        cashContainer.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Status_Bar_Store_Click"));
        premiumContainer.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, "Status_Bar_Fuel_Click"));
        avatarHighlight.setVisibility(View.INVISIBLE);

        // Hides the explosion image until a QueueUpdateAnimationsEvent asks for it.
        setAwesomeUpdateAnimations(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any queuing request left over from before the pause. The fuel bar's segments and
        // maximum both follow the current maximum energy.
        isQueuingUpdateAnimations = false;
        fuelBar.setSegmentCount(driverManager.getMaxEnergy());
        fuelBar.setResourceMaximum(driverManager.getMaxEnergy());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the tutorial arrow and removes both Handler runnables. The fuel timer starts again
        // on the next DriversEvent, which reposts it.
        if (avatarArrowAnimator != null) {
            avatarArrowAnimator.cleanup();
            avatarArrowAnimator = null;
        }
        handler.removeCallbacks(timerHandler);
        handler.removeCallbacks(statsHighlight);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the avatar bitmap and detaches it from the view first, so the view does not draw
        // the freed bitmap.
        if (avatarApeBitmap != null) {
            avatarApeBitmap.recycle();
            avatarView.setImageDrawable(null);
            avatarApeBitmap = null;
        }
    }

    @OnClick(R.id.statusbar_cash_container)
    public void onCashClick() {
        bus.post(new DisplayStoreEvent(StoreFragment.StoreState.CASH));
    }

    @OnClick(R.id.statusbar_premium_container)
    public void onPremiumClick() {
        bus.post(new DisplayStoreEvent(StoreFragment.StoreState.PREMIUM));
    }

    @OnClick(R.id.statusbar_notification_btn)
    public void onNotificationClick() {
        bus.post(new DisplayNotificationEvent());
    }

    @OnClick(R.id.statusbar_social_btn)
    public void onSocialClick() {
        bus.post(new DisplaySocialEvent());
    }

    @OnClick(R.id.statusbar_user_avatar)
    public void onAvatarClick() {
        // Does nothing until a UserEvent has supplied a user, since the profile event needs the
        // user's id.
        if(currentUser != null) {
            bus.post(new DisplayProfileEvent(currentUser.id));
        }
    }

    @OnClick(R.id.statusbar_fuel_container)
    public void onFuelClick() {
        bus.post(new DisplayFuelGaugeEvent());
    }

    @OnClick(R.id.statusbar_options_btn)
    public void onOptionsClick() {
        bus.post(new DisplaySettingsEvent());
    }

    @Subscribe
    public void onUserEvent(UserEvent event) {

        // A null user is ignored and the previous one is kept.
        if(event.user != null) {
            this.currentUser = event.user;
        }
    }

    @Subscribe
    public void onDriversEvent(DriversEvent event) {

        // Events without a current driver are ignored entirely, so fuel, glow and experience keep
        // their last state.
        if (event.getCurrentDriver() != null) {
            newDriver = event.getCurrentDriver();

            // Update avatar
            if(avatarApeBitmap == null ||
               currentDriver == null ||
               newDriver.avatarType != currentDriver.avatarType ||
               newDriver.avatarId != currentDriver.avatarId) {

                // The avatar reloads only when nothing is loaded yet, there is no driver yet, or
                // the avatar type or id changed. The old bitmap is recycled first, and the
                // callback stores the new one so a later reload or onDestroy can free it.
                if (avatarApeBitmap != null) {
                    avatarApeBitmap.recycle();
                }

                stingrayAssetManager.loadAvatarBitmapInBackground(newDriver.avatarId, newDriver.avatarType, StingrayAssetManager.AVATAR_SIZE.SMALL, false, avatarView, new ApeAssetManager.ApeBitmapLoadedCallback() {
                        @Override
                        public void onSuccess(ApeBitmap apeBitmap) {
                            avatarApeBitmap = apeBitmap;
                        }
                    });
            }

            // Update experience
            if (currentDriver == null) {
                currentDriver = newDriver;
                levelView.setText(Integer.toString(currentDriver.level));
                expMeter.setLevel(currentDriver.level);
                expMeter.setStage(currentDriver.level, currentDriver.exp, currentDriver.expRequired, 1000);
            } else if(newDriver.id != currentDriver.id || newDriver.exp != currentDriver.exp ||
                    newDriver.expRequired != currentDriver.expRequired || newDriver.level != currentDriver.level) {
                enqueueAnimator(UpdateType.DRIVER, generateExperienceAnimator(newDriver));
            }

            // statsCompletionTime is in seconds, so it is scaled to milliseconds before comparing
            // with server time. The glow plays only when that time has passed and unusedStats > 0.
            if (newDriver.statsCompletionTime * 1000L <= dateManager.getCurrentServerTimeMillis()) {
                if (newDriver.unusedStats > 0) {
                    setStatsGlowPlaying(true);
                } else {
                    setStatsGlowPlaying(false);
                }
            } else {
                 setStatsGlowPlaying(false);
             }

            // Update fuel
            handler.removeCallbacks(timerHandler);
            handler.post(timerHandler);

            // For example, a fuel change from 3 to 4 queues a 1.4x pulse of the ratio text. The
            // text itself is updated at once either way, and the first event (fuel == -1) never
            // pulses.
            int newFuel = driverManager.getEnergy(newDriver);
            if(newFuel != fuel && fuel != -1) {

                AnimatorSet fuelSet = new AnimatorSet();
                fuelSet.playTogether(
                        ObjectAnimator.ofFloat(fuelRatio, "scaleX", 1f, 1.4f, 1f),
                        ObjectAnimator.ofFloat(fuelRatio, "scaleY", 1f, 1.4f, 1f)
                );

                enqueueAnimator(UpdateType.FUEL, fuelSet);
            }
            fuelRatio.setText(newFuel + "/" + Integer.toString(driverManager.getMaxEnergy()));
            fuel = newFuel;
        }
    }

    @Subscribe
    public void onBankAccountUpdate(BankAccountEvent event) {

        if(event != null && event.bankAccount != null) {
            // The first account is written straight into the texts. Later ones queue an animation
            // only if cash or premium changed.
            if (currentBankAccount == null) {
                currentBankAccount = event.bankAccount;
                cashText.setText(CurrencyFormatter.format(currentBankAccount.cash));
                premiumText.setText(CurrencyFormatter.format(currentBankAccount.premium));
            } else {
                // Comparisons use currentBankAccount, which the bank animator replaces only when
                // it starts. A second event that replaces a still-queued MONEY animator therefore
                // rolls up from the value still on screen.
                boolean cashUpdated = event.bankAccount.cash != currentBankAccount.cash;
                boolean premiumUpdated = event.bankAccount.premium != currentBankAccount.premium;

                if(cashUpdated || premiumUpdated) {
                    enqueueAnimator(UpdateType.MONEY, generateUpdateBankAnimator(event.bankAccount, cashUpdated, premiumUpdated));
                }
            }
        }
    }

    @Subscribe
    public void onPrivateMessageCountUpdate(UnreadPrivateMessagesEvent ev){

        // Zero unread messages shows the off icon and hides the badge; any other count shows the
        // on icon with the count.
        socialBtn.setImageDrawable(ev.unreadMessageCount == 0 ?
                getResources().getDrawable(R.drawable.statusbar_pm_icon_off) :
                getResources().getDrawable(R.drawable.statusbar_pm_icon_on)
        );

        socialBadge.setText(Integer.toString(ev.unreadMessageCount));
        socialBadge.setVisibility(ev.unreadMessageCount == 0 ? View.INVISIBLE : View.VISIBLE);

    }

    @Subscribe
    public void onNoticesUnreadCountEvent(NoticesUnreadCountEvent ev) {
        notificationBtn.setImageDrawable(ev.unreadCount == 0 ?
                getResources().getDrawable(R.drawable.statusbar_news_icon_off) :
                getResources().getDrawable(R.drawable.statusbar_news_icon_on)
        );
        notificationBadge.setText(Integer.toString(ev.unreadCount));
        notificationBadge.setVisibility(ev.unreadCount == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Subscribe
    public void onStatusBarTitleUpdate(UpdateStatusBarTitleEvent event) {
        // The new title goes on top of the stack and is shown at once.
        titleStack.push(event.title);
        setTitle(event.title);
    }

    @Subscribe
    public void onRestoreStatusBarTitleEvent(RestoreStatusBarTitleEvent event) {
        // The current title is popped and the one beneath it is shown. With a stack of [A, B], B
        // is removed and A shown. With [A], the pop succeeds, peek throws and is caught, so A
        // stays on screen. With an empty stack, pop throws and nothing changes.
        try {
            titleStack.pop();
            setTitle(titleStack.peek());
        } catch(EmptyStackException ese) {
            // Nothing on the stack to restore to so do nothing.
        }
    }

    public void setTitle(String title) {
        this.title = title;
        titleText.setText(title);
        // A null or empty title hides both the text and its arrow.
        if(this.title != null && !this.title.equals("")) {
            titleText.setVisibility(View.VISIBLE);
            titleArrow.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.INVISIBLE);
            titleArrow.setVisibility(View.INVISIBLE);
        }

        // When the title is the current user's own username, the avatar highlight and tutorial
        // arrow are hidden. Otherwise the arrow container returns, and the highlight returns only
        // if the glow is still playing.
        if(title != null && title.equals(accountStore.getCurrentUser().username)){
            avatarHighlight.setVisibility(View.INVISIBLE);
            avatarTutorialContainer.setVisibility(View.GONE);
        } else {
            if(statsGlowPlaying) {
                avatarHighlight.setVisibility(View.VISIBLE);
            }
            avatarTutorialContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the fuel bar and countdown every 100 ms until energy reaches the maximum. At that
     * point it shows the full text and stops reposting itself.
     */
    Runnable timerHandler = new Runnable() {
        public void run() {
            if(driverManager.getEnergy(newDriver) >= driverManager.getMaxEnergy()) {
                fuelTime.setText(R.string.statusbar_fuel_time_text_full);
                fuelBar.setCurrentResource(driverManager.getMaxEnergy());
            } else {
                // The next energy time is in seconds; scaling it by 1000 gives milliseconds left
                // against server time.
                long timeRemaining = (driverManager.getNextEnergyUpdateTime(newDriver) * 1000L) - dateManager.getCurrentServerTimeMillis();

                float currentFuel = driverManager.getEnergy(newDriver);
                fuelBar.setCurrentResource(currentFuel);

                updateTime(timeRemaining);
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Splits milliseconds into units. For example, 3,725,000 gives second 3725 % 60 = 5, minute 62
     * % 60 = 2 and hour 1, shown as "01h02m05s" inside the fuel-time resource string.
     */
    protected void updateTime(long time) {
        long second = (time / 1000) % 60;
        long minute = (time / (60 * 1000)) % 60;
        long hour = (time / (60 * 60 * 1000)) % 60;

        fuelTime.setText(String.format(getResources().getString(R.string.statusbar_fuel_time_text), String.format("%02dh%02dm%02ds", hour, minute, second)));
    }

    /**
     * The runnable is posted only on a change from off to on, with a fresh start time and zero
     * alpha. Turning the glow off just clears the flag, and statsHighlight then hides the
     * highlight at its next stop window.
     */
    private void setStatsGlowPlaying(boolean playing) {

        if(playing && playing != statsGlowPlaying) {
            statsGlowStartTime = System.currentTimeMillis();
            avatarHighlight.getBackground().setAlpha(0);

            handler.post(statsHighlight);
            avatarHighlight.setVisibility(View.VISIBLE);
        }

        this.statsGlowPlaying = playing;
    }

    /**
     * While hidden, canPlayQueuedAnimation is false, so changes accumulate in the queue.
     */
    public void onHidden() {
        isHiddenFromView = true;
    }

    /**
     * Resumes the queue that built up while the bar was hidden.
     */
    public void onVisible() {
        isHiddenFromView = false;

        if(canPlayQueuedAnimation()) {
            playNextQueuedAnimation();
        }
    }

    /**
     * While isQueuing is true, nothing new starts; once it turns false, the queue plays.
     * makeAwesome shows the explosion image, which is hidden again when the queue empties.
     */
    @Subscribe
    public void onQueueUpdateAnimations(QueueUpdateAnimationsEvent ev) {
        this.isQueuingUpdateAnimations = ev.isQueuing;
        setAwesomeUpdateAnimations(ev.makeAwesome);

        if(canPlayQueuedAnimation()) {
            playNextQueuedAnimation();
        }
    }

    /**
     * Takes the lowest-ordinal pending animator. Its end listener clears currentAnimator, hides
     * the explosion image once the queue is empty and starts the next entry if allowed. When the
     * queue is already empty, the pending level-up is handled instead.
     */
    private void playNextQueuedAnimation() {
        Map.Entry<UpdateType, Animator> entry =  queuedAnimators.pollFirstEntry();

        if(entry != null) {
            currentAnimator = entry.getValue();
            currentAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    currentAnimator = null;

                    if(queuedAnimators.size() == 0) {
                        setAwesomeUpdateAnimations(false);
                    }

                    if(canPlayQueuedAnimation()) {
                        playNextQueuedAnimation();
                    }
                }
            });

            currentAnimator.start();
        } else {
            finishQueuedAnimation();
        }
    }

    /**
     * Runs only once the queue is empty. It posts the level-up with the old and new drivers before
     * adopting newDriver. Half a second later it resets the meter and level text to the new
     * driver.
     */
    private void finishQueuedAnimation() {
        if(levelup) {
            bus.post(new DisplayLevelUpEvent(this.currentDriver, this.newDriver));
            this.currentDriver = this.newDriver;
            levelup = false;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    expMeter.setStage(currentDriver.level, currentDriver.exp, currentDriver.expRequired, 0);
                    levelView.setText(Integer.toString(currentDriver.level));
                }
            }, 500);
        }
    }

    private boolean canPlayQueuedAnimation() {
        return currentAnimator == null && !isHiddenFromView && !isQueuingUpdateAnimations;
    }

    private void setAwesomeUpdateAnimations(boolean makeAwesome) {
        if(makeAwesome) {
            driverExplosionImageView.setVisibility(View.VISIBLE);
        } else {
            driverExplosionImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void enqueueAnimator(UpdateType type, Animator animator) {
        queuedAnimators.put(type, animator);
        if(canPlayQueuedAnimation()) {
            playNextQueuedAnimation();
        }
    }

    /**
     * Expects currentDriver to be non-null. When the level is unchanged it builds a sequence: a
     * 750 ms gold flash if queuing is on, then a 500 ms meter grow. When the level differs it only
     * sets levelup and returns an empty set, so the queue moves on and finishQueuedAnimation shows
     * the level-up.
     */
    private Animator generateExperienceAnimator(final Driver driver) {
        Animator animator;
        if(currentDriver.level == driver.level) {
            List<Animator> animators = new LinkedList<Animator>();

            // First, play the gold flash if update animations are being queued.
            if(isQueuingUpdateAnimations) {
                // If the sprite sheet is missing, the flash is skipped with a log entry and the
                // meter grow still plays.
                try {
                    final SpriteDrawable finalExplosionAnimation =  stingrayAssetManager.getSpriteDrawable("spritesheet/gold_flash");
                    finalExplosionAnimation.setOneShot(true);

                    ValueAnimator flashAndPauseAnimator = ValueAnimator.ofFloat(0f, 1f);
                    flashAndPauseAnimator.setDuration(750);
                    flashAndPauseAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            driverExplosionImageView.setImageDrawable(finalExplosionAnimation);
                            finalExplosionAnimation.start();
                        }

                        // A cancel runs the same cleanup as an end, so the sprite is recycled and
                        // detached either way.
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            onAnimationEnd(animation);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finalExplosionAnimation.recycle();
                            driverExplosionImageView.setImageDrawable(null);
                        }
                    });
                    animators.add(flashAndPauseAnimator);
                } catch (AssetNotFoundException anf) {
                    Log.e(TAG, Log.getStackTraceString(anf));
                }
            }

            // Then, grow bar.
            ValueAnimator expAnimator = ValueAnimator.ofFloat(0f, 1f);
            expAnimator.setDuration(500);
            expAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    currentDriver = driver;
                    expMeter.setStage(driver.level, driver.exp, driver.expRequired, 500);
                }
            });
            animators.add(expAnimator);

            // Then, pulse level bumper if the level differs.
            if(currentDriver.level != driver.level) {

                AnimatorSet scaleSet = new AnimatorSet();
                scaleSet.playTogether(
                        ObjectAnimator.ofFloat(levelView, "scaleX", 1f, 2f, 1f),
                        ObjectAnimator.ofFloat(levelView, "scaleY", 1f, 2f, 1f)
                );
                scaleSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        levelView.setText(Integer.toString(driver.level));
                    }
                });

                animators.add(scaleSet);
            }

            // Finally, chain all of these animations together.
            AnimatorSet set = new AnimatorSet();
            set.playSequentially(animators);
            animator = set;
        } else {
            // Otherwise, there was a level up, so handle this differently.
            levelup = true;
            animator = new AnimatorSet();
        }

        return animator;
    }

    /**
     * For each changed currency it plays a 150 ms highlight flash with a sound, a 1.5x scale pulse
     * and a 500 ms roll-up of the text. All of these run in sequence, cash before premium. The
     * roll-up loop sound plays only for increases.
     */
    private Animator generateUpdateBankAnimator(final BankAccount bankAccount, boolean updateCash, boolean updatePremium) {

        List<Animator> animators = new LinkedList<Animator>();
        if(updateCash) {
            ObjectAnimator cashFlashAnimator = ObjectAnimator.ofFloat(cashHighlight, "alpha", 0f, 1f, 0f);
            cashFlashAnimator.addListener(new SetVisibilityAnimationListener(cashHighlight, true));
            cashFlashAnimator.setDuration(150);
            cashFlashAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    bus.post(new StartAudioOneShotEvent("Status_Bar_Cash_Currency_Bulge_Anim"));
                }
            });

            animators.add(cashFlashAnimator);

            // The roll-up starts from the value in currentBankAccount when the animator is built
            // and ends at the new account's value.
            ValueAnimator cashRollUpAnimator = ValueAnimator.ofObject(new LongTypeEvaluator(), currentBankAccount.cash, bankAccount.cash);
            cashRollUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    cashText.setText(CurrencyFormatter.format((Long)animation.getAnimatedValue()));
                }
            });
            cashRollUpAnimator.setDuration(500);

            if(bankAccount.cash > currentBankAccount.cash) {
                cashRollUpAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        bus.post(new TriggerAudioCueEvent.KeyOff("Status_Bar_Cash_Currency_Rollup_Anim"));
                    }
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        bus.post(new StartAudioInstanceEvent("Status_Bar_Cash_Currency_Rollup_Anim"));
                    }
                });
            }

            AnimatorSet cashScaleSet = new AnimatorSet();
            cashScaleSet.playTogether(
                ObjectAnimator.ofFloat(cashAnimator, "scaleX", 1f, 1.5f, 1f),
                ObjectAnimator.ofFloat(cashAnimator, "scaleY", 1f, 1.5f, 1f)
            );

            animators.add(cashScaleSet);
            animators.add(cashRollUpAnimator);
        }

        if(updatePremium) {
            ObjectAnimator premiumFlashAnimator = ObjectAnimator.ofFloat(premiumHighlight, "alpha", 0f, 1f, 0f);
            premiumFlashAnimator.addListener(new SetVisibilityAnimationListener(premiumHighlight, true));
            premiumFlashAnimator.setDuration(150);
            premiumFlashAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    bus.post(new StartAudioOneShotEvent("Status_Bar_Premium_Currency_Bulge_Anim"));
                }
            });

            animators.add(premiumFlashAnimator);

            ValueAnimator premiumRollUpAnimator = ValueAnimator.ofObject(new LongTypeEvaluator(), currentBankAccount.premium, bankAccount.premium);
            premiumRollUpAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    premiumText.setText(CurrencyFormatter.format((Long)animation.getAnimatedValue()));
                }
            });
            premiumRollUpAnimator.setDuration(500);

            if(bankAccount.premium > currentBankAccount.premium) {
                premiumRollUpAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        bus.post(new TriggerAudioCueEvent.KeyOff("Status_Bar_Premium_Currency_Rollup_Anim"));
                    }
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        bus.post(new StartAudioInstanceEvent("Status_Bar_Premium_Currency_Rollup_Anim"));
                    }
                });
            }

            AnimatorSet premiumScaleSet = new AnimatorSet();
            premiumScaleSet.playTogether(
                    ObjectAnimator.ofFloat(premiumAnimator, "scaleX", 1f, 1.5f, 1f),
                    ObjectAnimator.ofFloat(premiumAnimator, "scaleY", 1f, 1.5f, 1f)
            );


            animators.add(premiumScaleSet);
            animators.add(premiumRollUpAnimator);
        }

        final AnimatorSet set = new AnimatorSet();
        set.playSequentially(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The new account becomes current only when the set starts playing, not when it is
                // queued.
                currentBankAccount = bankAccount;
            }
        });

        return set;
    }

    /**
     * Created on first demand and freed in onPause; it is recreated by the next tutorial event
     * that asks for it.
     */
    private TutorialArrowAnimator avatarArrowAnimator;
    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        // A true "highlight_profile" flag shows the arrow pointing north, creating the animator if
        // needed. Otherwise the arrow is hidden, but only if one already exists.
        if(ev.getFirstActionBoolData("highlight_profile")) {
            if(avatarArrowAnimator == null) {
                avatarArrowAnimator = new TutorialArrowAnimator(avatarTutorialArrow);
                avatarArrowAnimator.setDirection(TutorialArrowAnimator.Direction.NORTH);
            }
            avatarArrowAnimator.showArrow(true);
        } else if(avatarArrowAnimator != null) {
            avatarArrowAnimator.showArrow(false);
        }

    }
}
