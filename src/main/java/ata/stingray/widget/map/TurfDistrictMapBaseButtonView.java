/*
 * A map button for one turf: it inflates its own layout, has its child views bound by the
 * injector, takes its collaborators through setters, and redraws from each TurfState passed to
 * update. A takeover runs in order: setImageForTakeover shows the new status and holds image
 * refreshes, playTakeOverAnimation posts a runnable that plays the sprite for its summed frame
 * time, and a delayed step then restores the views, calls update again and fires the callback. A
 * separate bonus flow pulses an icon in a self-reposting loop until a click plays a collect
 * animation, whose end calls the client and posts bus events. The handler only exists while the
 * view is attached, and every post checks it first. Subclasses supply the map image setup and the
 * takeover sprite.
 */
package ata.stingray.widget.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.CallbackCreator;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CompleteTutorialTaskEvent;
import ata.stingray.core.events.client.DisplayNPCDialogEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfEvent;
import ata.stingray.core.events.server.turf.CollectTurfsEvent;
import ata.stingray.core.events.server.turf.RetrieveBonusEvent;
import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.TurfState;
import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.services.DateManager;
import ata.stingray.util.Callback;
import ata.stingray.widget.SegmentedProgressBar;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Set;

public abstract class TurfDistrictMapBaseButtonView extends FrameLayout implements TurfMapView {

    public static final String TAG = TurfDistrictMapBaseButtonView.class.getCanonicalName();

    /**
     * Created in onAttachedToWindow and nulled in onDetachedFromWindow; each post in this class
     * checks it, so no new work is scheduled while detached.
     */
    protected Handler handler;
    /**
     * Both are set only from TutorialStateEvent; a null or empty highlight set puts no restriction
     * on which turf may be opened.
     */
    protected boolean disabled = false;
    protected Set<Integer> tutorialHighlightedTurfs = null;

    /**
     * These are injected through setters rather than the constructor. setImageForTakeover,
     * onClickTurf and the end of the collect animation use accountStore, bus, stingrayClient and
     * cbCreator without null checks, so those setters must run before any of those paths.
     */
    AccountStore accountStore;
    StingrayAssetManager stingrayAssetManager;
    DateManager dateManager;
    CallbackCreator cbCreator;
    Bus bus;
    StingrayClient stingrayClient;

    @InjectView(R.id.turf_map_under_attack_animation) ImageView underAttackView;
    /**
     * Loaded fresh on each playUnderAttackAnimation call and dropped again by
     * stopUnderAttackAnimation.
     */
    protected SpriteDrawable underAttackAnimation;

    @InjectView(R.id.turf_map_boss_icon) ImageView bossIconView;
    @InjectView(R.id.turf_map_level_circle) LevelCircle levelCircleView;
    @InjectView(R.id.turf_map_button_image) TurfDistrictMapImageView turfDistrictMapImageView;
    @InjectView(R.id.turf_map_owner) TurfsViewOwner turfsViewOwner;
    @InjectView(R.id.turf_map_health_bar) SegmentedProgressBar healthBarView;
    @InjectView(R.id.turf_map_animation) ImageView animationView;
    @InjectView(R.id.turf_map_header) ViewGroup headerView;
    @InjectView(R.id.turf_map_footer) ViewGroup footerView;
    @InjectView(R.id.turf_map_takeover_container) FrameLayout takeOverContainer;
    @InjectView(R.id.turf_map_takeover_bonus) ImageView turfTakeOverBonusView;
    @InjectView(R.id.turf_map_takeover_lens_flare) ImageView turfTakeOverLensFlare;
    @InjectView(R.id.turf_map_takeover_ring) ImageView turfTakeOverRing;
    @InjectView(R.id.turf_map_star_container) ViewGroup starContainer;
    @InjectView(R.id.turf_map_button_star_0) ImageView star0;
    @InjectView(R.id.turf_map_button_star_1) ImageView star1;
    @InjectView(R.id.turf_map_button_star_2) ImageView star2;
    @InjectView(R.id.turf_map_click_area) View clickArea;

    /**
     * The sprite for the takeover currently playing; it is stopped and recycled either by the
     * delayed finish step or on detach. The callback is fired at most once and then cleared.
     */
    protected SpriteDrawable takeoverAnimation;
    protected Callback takeoverAnimationCallback;

    /**
     * The last state passed to update. Clicks, the collect animation and the takeover finish step
     * all read it, so update must have run before any of them.
     */
    protected TurfState turf;

    /**
     * True from setImageForTakeover until the takeover finish step runs; while it is set, update
     * leaves the map image showing the takeover status.
     */
    protected boolean waitingForAnimation = false;

    /**
     * takeOverBonusRunning gates both the pulse loop and whether a click collects the bonus rather
     * than opening the turf.
     */
    protected AnimatorSet pulseSet;
    protected boolean takeOverBonusRunning = false;
    protected int count = 0;

    /**
     * Each run builds a new 400 ms set that scales the bonus icon 1.0→0.8→1.0 on both axes. When
     * the set ends, the runnable reposts itself while the bonus is running and a handler exists,
     * so the pulse loops until hideTakeOverBonus or recycle clears the flag, or a detach nulls the
     * handler. pulseSet always holds only the newest cycle.
     */
    Runnable takeOverBonusPulse = new Runnable() {
        public void run() {
            pulseSet = new AnimatorSet();

            // Pulse takeover bonus
            ObjectAnimator scalePulseX = new ObjectAnimator();
            scalePulseX = ObjectAnimator.ofFloat(turfTakeOverBonusView, "scaleX", 1.0f, 0.8f,  1.0f);

            ObjectAnimator scalePulseY = new ObjectAnimator();
            scalePulseY = ObjectAnimator.ofFloat(turfTakeOverBonusView, "scaleY", 1.0f, 0.8f,  1.0f);

            // The two animators run in lockstep, so one listener is enough to invalidate the
            // button on every frame while the icon scales.
            scalePulseX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        invalidate();
                    }
            });

            pulseSet.playTogether(scalePulseX, scalePulseY);
            pulseSet.setInterpolator(new LinearInterpolator());
            pulseSet.setDuration(400);
            pulseSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // AnimatorSet.cancel also calls onAnimationEnd. onDetachedFromWindow nulls the
                    // handler before cancelling, so this check stops a cancelled cycle from
                    // reposting.
                    if (takeOverBonusRunning && handler != null) {
                        handler.post(takeOverBonusPulse);
                    }
                }
            });
            pulseSet.start();
        }
    };

    public TurfDistrictMapBaseButtonView(Context context) {
        this(context, null);
    }

    public TurfDistrictMapBaseButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated into this view before Views.inject, which looks the ids up in that
     * hierarchy. Clipping is turned off so the scaled and translated bonus, ring and flare can
     * draw outside the button's bounds. setupTurfDistrictMapImageView runs inside the superclass
     * constructor, so subclass field initializers have not run yet when it is called.
     */
    public TurfDistrictMapBaseButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater layoutInflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_turf_district_map_base_button, this);
        setClipChildren(false);
        setClipToPadding(false);
        Views.inject(this);
        healthBarView.setVisibility(View.GONE);
        setupTurfDistrictMapImageView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler = new Handler();
    }

    /**
     * The handler is dropped before pulseSet is cancelled so the pulse does not repost itself from
     * its end listener. A takeover finish step that was already posted still runs, but finds
     * takeoverAnimation null and skips the recycle.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler = null;
        if (bus != null) {
            bus.unregister(this);
            bus = null;
        }

        if (pulseSet != null) {
            pulseSet.cancel();
            pulseSet = null;
        }

        if (takeoverAnimation != null) {
            takeoverAnimation.stop();
            takeoverAnimation.recycle();
            takeoverAnimation = null;
        }
    }

    public void setBus(Bus bus) {
        this.bus = bus;
        bus.register(this);
        turfDistrictMapImageView.setBus(bus);
    }

    /**
     * Pushes the current driver to the owner view right away; later changes arrive through
     * onDriverUpdate.
     */
    public void setAccountStore(AccountStore accountStore) {
        this.accountStore = accountStore;
        turfsViewOwner.setCurrentDriver(accountStore.getCurrentDriver());
    }

    /**
     * Calls the ensureResources hook once the asset manager is available.
     */
    public void setStingrayAssetManager(StingrayAssetManager stingrayAssetManager) {
        this.stingrayAssetManager = stingrayAssetManager;
        turfsViewOwner.setStingrayAssetManager(stingrayAssetManager);
        ensureResources();
    }

    public void setDateManager(DateManager dateManager) {
        this.dateManager = dateManager;
    }

    public void setStingrayClient(StingrayClient stingrayClient) {
        this.stingrayClient = stingrayClient;
    }

    public void setCbCreator(CallbackCreator cbCreator) {
        this.cbCreator = cbCreator;
    }

    public abstract void setupTurfDistrictMapImageView();

    @Subscribe
    public void onDriverUpdate(DriversEvent event) {
        turfsViewOwner.setCurrentDriver(event.getCurrentDriver());
    }

    /**
     * hideTakeOverBonus does nothing unless the bonus is running, so the check at 310 only plays
     * the collect animation when a bonus was showing and there is now no bonus type and no pending
     * resources. turf.owner must be non-null for the level circle.
     */
    @Override
    public void update(TurfState turf) {
        this.turf = turf;

        if (!waitingForAnimation) {
            turfDistrictMapImageView.update(turf);
        }

        if (turf.bonusType == 0 && !turf.hasPendingResources(dateManager)) {
            hideTakeOverBonus();
        }

        levelCircleView.update(turf.status, turf.owner.level);
        turfsViewOwner.update(turf);

        // PVP turfs raise the header by a dimension-resource bottom margin and hide the stars;
        // other formats show the stars and start with all three disabled.
        if (turf.format == TurfType.Format.PVP) {
            FrameLayout.LayoutParams headerViewLayoutParams = (FrameLayout.LayoutParams)
                    headerView.getLayoutParams();
            headerViewLayoutParams.bottomMargin = (int) getResources().getDimension(
                    R.dimen.turf_district_map_pvp_header_margin);
            headerView.setLayoutParams(headerViewLayoutParams);

            starContainer.setVisibility(View.GONE);
        } else {
            starContainer.setVisibility(View.VISIBLE);
            star2.setEnabled(false);
            star1.setEnabled(false);
            star0.setEnabled(false);

            // The cases fall through on purpose: 3 stars enables star2, star1 and star0; 2 enables
            // star1 and star0; 1 enables only star0. A value of 0 or any other number leaves all
            // three disabled.
            switch(turf.stars) {
                case(3) : {
                    star2.setEnabled(true);
                }
                case(2) : {
                    star1.setEnabled(true);
                }
                case(1) :
                    star0.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Status choice: on a PVP turf, driverA with id 1 shows NEUTRAL; otherwise OWN when driverA is
     * the current driver, else ENEMY. The owner view and level circle are hidden, and
     * waitingForAnimation is set so later update calls keep this status until the takeover finish
     * step. Both turf and accountStore must already be set.
     */
    public void setImageForTakeover(DriverShallow driverA, DriverShallow driverB) {
        if (turf.format == TurfType.Format.PVP && driverA.id == 1) {
            turfDistrictMapImageView.setStatus(Turf.Status.NEUTRAL);
        } else if (driverA.id == accountStore.getCurrentDriver().id) {
            turfDistrictMapImageView.setStatus(Turf.Status.OWN);
        } else {
            turfDistrictMapImageView.setStatus(Turf.Status.ENEMY);
        }
        turfsViewOwner.setVisibility(View.INVISIBLE);
        levelCircleView.setVisibility(View.GONE);
        waitingForAnimation = true;
    }

    @Override
    public void playTakeOverAnimation(DriverShallow driverA, DriverShallow driverB, Callback callback) {
        takeoverAnimationCallback = callback;

        // The lock on animationView is the same one the takeover runnable and its finish step hold
        // while they swap visibility and drawables.
        synchronized(animationView) {
            animationView.setVisibility(View.INVISIBLE);

            takeoverAnimation = resolveTakeoverAnimationDrawable(driverA, driverB);
            if (takeoverAnimation != null) {
                takeoverAnimation.setOneShot(false);
                animationView.setBackgroundDrawable(takeoverAnimation);

                if (handler != null) {
                    handler.post(takeOverAnimation);
                }
            }
        }
    }


    @Override
    public void setTakeOverBonus(TakeOverBonusType type) {
        switch (type) {
            case CASH: {
                turfTakeOverBonusView.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.turf_icon_takeover_bonus_cash));
                break;
            }

            case PREMIUM: {
                turfTakeOverBonusView.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.turf_icon_takeover_bonus_premium));
                break;
            }

            case XP: {
                turfTakeOverBonusView.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.turf_icon_takeover_bonus_xp));
                break;
            }

            case CRATE: {
                turfTakeOverBonusView.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.turf_icon_takeover_bonus_crate));
                break;
            }
        }
    }


    @Override
    public void showTakeOverBonus(TurfState turf) {
        if (!takeOverBonusRunning) {
            if (turf.bonusType != 0) {
                takeOverBonusRunning = true;

                // Scale up from 0 to 1
                AnimatorSet scaleSet = new AnimatorSet();
                ObjectAnimator scaleTakeOverBonusX = new ObjectAnimator();
                scaleTakeOverBonusX =
                        ObjectAnimator.ofFloat(turfTakeOverBonusView, "scaleX", 0.0f, 1.0f);

                ObjectAnimator scaleTakeOverBonusY = new ObjectAnimator();
                scaleTakeOverBonusY =
                        ObjectAnimator.ofFloat(turfTakeOverBonusView, "scaleY", 0.0f, 1.0f);

                // The update listener on the Y animator invalidates the button each frame, as in
                // the pulse.
                scaleTakeOverBonusY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        invalidate();
                    }
                });

                scaleSet.playTogether(scaleTakeOverBonusX, scaleTakeOverBonusY);
                scaleSet.setDuration(200);

                scaleSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        levelCircleView.setVisibility(View.GONE);
                        takeOverContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (handler != null) {
                            handler.post(takeOverBonusPulse);
                        }
                    }
                });

                scaleSet.start();
            } else if (turf.hasPendingResources(dateManager)) {
                levelCircleView.setVisibility(View.GONE);
                takeOverContainer.setVisibility(View.VISIBLE);

                takeOverBonusRunning = true;
                if (handler != null) {
                    handler.post(takeOverBonusPulse);
                }
            }
        }
    }

    @Override
    public void hideTakeOverBonus() {
        if (takeOverBonusRunning) {
            takeOverBonusRunning = false;

            final boolean isBoss = bossIconView.getVisibility() == View.VISIBLE;

            // This 10 ms step snaps the flare and ring to scale 0.1 before they become visible.
            AnimatorSet initialSet = new AnimatorSet();
            initialSet.playTogether(
                    ObjectAnimator.ofFloat(turfTakeOverLensFlare, "scaleX", 0.1f, 0.1f),
                    ObjectAnimator.ofFloat(turfTakeOverLensFlare, "scaleY", 0.1f, 0.1f),
                    ObjectAnimator.ofFloat(turfTakeOverRing, "scaleX", 0.1f, 0.1f),
                    ObjectAnimator.ofFloat(turfTakeOverRing, "scaleY", 0.1f, 0.1f));
            initialSet.setDuration(10);

            // Flare bonus set.
            AnimatorSet bonusFlareSet = new AnimatorSet();
            bonusFlareSet.playTogether(
                    ObjectAnimator.ofFloat(turfTakeOverLensFlare, "scaleX", 0.1f, 1.0f),
                    ObjectAnimator.ofFloat(turfTakeOverLensFlare, "scaleY", 0.1f, 1.0f));
            // The flare growth uses the default animator duration and starts 30 ms after the ring
            // begins growing.
            bonusFlareSet.setStartDelay(30);

            // Show Ring then flare
            AnimatorSet takeOverAnimSet = new AnimatorSet();
            takeOverAnimSet.playTogether(
                    ObjectAnimator.ofFloat(turfTakeOverRing, "scaleX", 0.1f, 1.0f),
                    ObjectAnimator.ofFloat(turfTakeOverRing, "scaleY", 0.1f, 1.0f),
                    bonusFlareSet);

            // Pre cash release animation
            AnimatorSet preCashAnimator = new AnimatorSet();
            preCashAnimator.playTogether(
                    ObjectAnimator.ofFloat(turfTakeOverBonusView, "scaleX", 1.0f, 1.8f),
                    ObjectAnimator.ofFloat(turfTakeOverBonusView, "scaleY", 1.0f, 0.5f));
            preCashAnimator.setDuration(200);

            // Set the post cash release animation
            AnimatorSet postCashAnimator = new AnimatorSet();
            ObjectAnimator postCashXAnimator = ObjectAnimator.ofFloat(turfTakeOverBonusView,
                    "scaleX", 1.8f, 0.5f);
            postCashXAnimator.setDuration(70);

            ObjectAnimator postCashYAnimator = ObjectAnimator.ofFloat(turfTakeOverBonusView,
                    "scaleY", 0.5f, 1.4f);
            postCashYAnimator.setInterpolator(new AccelerateInterpolator());
            postCashYAnimator.setDuration(140);

            ObjectAnimator postCashMoveUpAnimator = ObjectAnimator.ofFloat(turfTakeOverBonusView,
                    "translationY", 0.0f, -800.0f);
            postCashMoveUpAnimator.setInterpolator(new AccelerateInterpolator());
            postCashMoveUpAnimator.setDuration(140);

            postCashAnimator.playTogether(postCashXAnimator, postCashYAnimator, postCashMoveUpAnimator);

            // Total bonus animation
            AnimatorSet totalBonusAnimator = new AnimatorSet();
            totalBonusAnimator.playSequentially(preCashAnimator, postCashAnimator);

            // Fade animations
            AnimatorSet fadeSet = new AnimatorSet();
            // The icon motion runs alongside the flare and ring fading out and enlarging, 1.0→1.6
            // for the flare and 1.0→1.3 for the ring.
            fadeSet.playTogether(totalBonusAnimator,
                    ObjectAnimator.ofFloat(turfTakeOverLensFlare, "alpha", 1.0f, 0.0f),
                    ObjectAnimator.ofFloat(turfTakeOverRing, "alpha", 1.0f, 0.0f),
                    ObjectAnimator.ofFloat(turfTakeOverLensFlare, "scaleX", 1.0f, 1.6f),
                    ObjectAnimator.ofFloat(turfTakeOverLensFlare, "scaleY", 1.0f, 1.6f),
                    ObjectAnimator.ofFloat(turfTakeOverRing, "scaleX", 1.0f, 1.3f),
                    ObjectAnimator.ofFloat(turfTakeOverRing, "scaleY", 1.0f, 1.3f));

            AnimatorSet finalSet = new AnimatorSet();
            // Timeline: the 10 ms snap, then the ring and flare grow, then the fade with the cash
            // release.
            finalSet.playSequentially(initialSet, takeOverAnimSet, fadeSet);
            finalSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    turfTakeOverLensFlare.setVisibility(View.VISIBLE);
                    turfTakeOverRing.setVisibility(View.VISIBLE);
                    if (isBoss) {
                        bossIconView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    takeOverContainer.setVisibility(View.GONE);
                    turfTakeOverRing.setVisibility(View.GONE);
                    turfTakeOverLensFlare.setVisibility(View.GONE);
                    turfTakeOverBonusView.clearColorFilter();
                    levelCircleView.setVisibility(View.VISIBLE);
                    if (isBoss) {
                        bossIconView.setVisibility(View.VISIBLE);
                    }

                    if (handler != null) {
                        handler.removeCallbacks(takeOverBonusPulse);
                    }

                    if (turf.format == TurfType.Format.PVP) {
                        if (turf.bonusType != 0) {
                            stingrayClient.retrieveBonus(
                                    turf.cityId, turf.pvpId, cbCreator.forEvent(RetrieveBonusEvent.class));
                        }

                        if (turf.hasPendingResources(dateManager)) {
                            stingrayClient.collectTurf(
                                    turf.cityId, turf.pvpId, cbCreator.forEvent(CollectTurfsEvent.class));
                        }
                    } else {
                        if (turf.bonusType != 0) {
                            stingrayClient.retrievePveBonus(
                                    turf.cityId, turf.id, cbCreator.forEvent(RetrieveBonusEvent.class));
                        }

                        if (bus != null) {
                            bus.post(new CompleteTutorialTaskEvent("turf_1_bonus"));
                        }
                    }
                }
            });
            finalSet.start();
            // The bus is not null-checked here: setBus must have run, and the view must not have
            // detached since, because detach nulls it.
            bus.post(new StartAudioOneShotEvent("Turf_Map_Turf_Bonus_Collect_Click"));
        }
    }

    @Subscribe
    public void onRetrieveBonusEvent(RetrieveBonusEvent event) {

    }

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent event) {
        disabled = event.getFirstActionBoolData("disable_turfs");
        tutorialHighlightedTurfs = event.getActionListData("highlight_turfs");
    }

    @OnClick(R.id.turf_map_click_area)
    public void onClickTurf() {
        if (takeOverBonusRunning) {
            hideTakeOverBonus();
        } else if (!disabled &&
                (tutorialHighlightedTurfs == null ||
                tutorialHighlightedTurfs.isEmpty() ||
                tutorialHighlightedTurfs.contains(turf.id))) {
            // The event carries the turf id, whether the turf is PVP, and whether the current
            // driver owns it.
            bus.post(new DisplayTurfEvent(turf.id, turf.format == TurfType.Format.PVP,
                    turf.owner.id == accountStore.getCurrentDriver().id));
        } else {
            bus.post(new DisplayNPCDialogEvent.Builder(
                    getResources().getString(R.string.tutorial_locked_title),
                    getResources().getString(R.string.tutorial_locked_message),
                    "OK").build());
        }
    }

    /**
     * The runnable only acts when the asset manager, the sprite and the handler are all present;
     * if any is missing, nothing happens and the callback is not fired. The play time is the sum
     * of the frame durations, e.g. 20 frames of 50 ms give 1000 ms, after which the finish step
     * runs.
     */
    Runnable takeOverAnimation = new Runnable() {
        public void run() {
            if (stingrayAssetManager != null && takeoverAnimation != null && handler != null) {
                int duration = 0;
                int frames = takeoverAnimation.getNumberOfFrames();
                for (int i = 0; i < frames; i++) {
                    duration += takeoverAnimation.getDuration(i);
                }

                synchronized(animationView) {
                    animationView.setVisibility(View.VISIBLE);
                    // While the bonus is running, the level circle is left hidden, matching
                    // showTakeOverBonus.
                    updateAnimationVisibility(View.INVISIBLE);
                }

                takeoverAnimation.start();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        synchronized(animationView) {
                            animationView.setVisibility(View.INVISIBLE);
                            // Restores the owner and level views that setImageForTakeover hid,
                            // frees the sprite, and clears waitingForAnimation before calling
                            // update, so the map image takes the latest turf state.
                            updateAnimationVisibility(View.VISIBLE);
                            if (takeoverAnimation != null) {
                                takeoverAnimation.stop();
                                takeoverAnimation.recycle();
                                takeoverAnimation = null;
                            }

                            waitingForAnimation = false;
                            animationView.setBackgroundDrawable(null);
                            update(turf);
                            if (takeoverAnimationCallback != null) {
                                takeoverAnimationCallback.success();
                                takeoverAnimationCallback = null;
                            }
                        }
                    }
                }, duration);
            }
        }
    };

    @Override
    public void playUnderAttackAnimation() {
        loadUnderAttackDrawable();
        underAttackView.setVisibility(View.VISIBLE);
        underAttackAnimation.start();
    }

    @Override
    public void stopUnderAttackAnimation() {
        if (underAttackAnimation != null && underAttackAnimation.isRunning()) {
            underAttackAnimation.stop();
            recycleUnderAttackDrawable();
        }
        underAttackView.setVisibility(View.INVISIBLE);
    }

    /**
     * Resolve the drawable animation to set the background of the imageview
     * @param driverA
     * @param driverB
     */
    public abstract SpriteDrawable resolveTakeoverAnimationDrawable(DriverShallow driverA, DriverShallow driverB);

    /**
     * Empty hook that subclasses can override; it runs each time an asset manager is set.
     */
    public void ensureResources() {
    }

    /**
     * Clearing the flag lets the current pulse cycle finish without reposting; it does not cancel
     * pulseSet.
     */
    public void recycle() {
        takeOverBonusRunning = false;
        turfsViewOwner.recycle();
    }

    private void loadUnderAttackDrawable() {
        try {
            underAttackAnimation = stingrayAssetManager.getSpriteDrawable(
                    "spritesheet/turf_underattack");
            underAttackAnimation.setOneShot(false);
            underAttackView.setVisibility(View.INVISIBLE);
            underAttackView.setImageDrawable(underAttackAnimation);
        } catch (AssetNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void recycleUnderAttackDrawable() {
        underAttackView.setImageDrawable(null);
        underAttackAnimation = null;
    }

    /**
     * Toggles the pieces covered by the takeover sprite: INVISIBLE while it plays, VISIBLE once it
     * finishes.
     */
    protected void updateAnimationVisibility(int visibility) {
        if (!takeOverBonusRunning) {
            levelCircleView.setVisibility(visibility);
        }
        turfDistrictMapImageView.setVisibility(visibility);
        turfsViewOwner.setVisibility(visibility);
        bossIconView.setVisibility(visibility);
    }

    /**
     * OWN and BOSS_OWN map to the own color, ENEMY and BOSS to the enemy color, and any other
     * status to neutral.
     */
    protected int getHealthBarColor(Turf turf) {
        switch (turf.getStatus()) {
            case OWN:
            case BOSS_OWN:
                return getResources().getColor(R.color.turf_own);
            case ENEMY:
            case BOSS:
                return getResources().getColor(R.color.turf_enemy);
            default:
                return getResources().getColor(R.color.turf_neutral);
        }
    }
}
