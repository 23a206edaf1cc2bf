/*
 * Shows the screen before a turf race: the player's driver and car on one side, the opponent on
 * the other, fuel, rewards and a race button. It fills itself from bus events (user, drivers,
 * cars, unlocked turfs and cities, turf states) that can arrive in any order, so each handler
 * checks what it needs and the shared fields meet in updateAllowedCarState and playAnimation.
 * onResume lays out the turf-specific parts, and onPause frees bitmaps and clears the state so the
 * next resume rebuilds it. startRace asks the server to start the race; onStartRaceEvent then
 * swaps this fragment and the turfs list for a race or tutorial fragment, or unlocks the screen on
 * error.
 */
package ata.stingray.app.fragments.turf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.resources.User;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.garage.CarSelectDialogFragment;
import ata.stingray.app.fragments.turf.tutorial.Turf1TutorialRaceFragment;
import ata.stingray.app.fragments.turf.tutorial.Turf2TutorialRaceFragment;
import ata.stingray.app.fragments.turf.tutorial.Turf3TutorialRaceFragment;
import ata.stingray.app.fragments.turf.tutorial.Turf4TutorialRaceFragment;
import ata.stingray.core.CarBitmapConfig;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.BackButtonDisabledEvent;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayFuelGaugeEvent;
import ata.stingray.core.events.client.DisplayProfileEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.TurfsEvent;
import ata.stingray.core.events.client.TurfsSoftPauseEvent;
import ata.stingray.core.events.client.TurfsSoftResumeEvent;
import ata.stingray.core.events.client.UnlockedCitiesEvent;
import ata.stingray.core.events.client.UnlockedTurfsEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.events.server.turf.StartRaceEvent;
import ata.stingray.core.race.v2.Replay;
import ata.stingray.core.resources.AudioConstants;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.CarUsed;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.TurfProgression;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.City;
import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.services.DriverManager;
import ata.stingray.core.tutorial.TutorialManager;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class RacePrepFragment extends BaseFragment {

    /**
     * TAG comes from the canonical class name, so it stays unique for this class inside the
     * fragment manager.
     */
    public static final String TAG = RacePrepFragment.class.getCanonicalName();
    public static final String
            ARG_VIEW_CONTAINER_ID = "arg_view_container_id",
            ARG_TURF = "turf";

    @InjectView(R.id.race_prep_container)
    FrameLayout fragmentContainer;
    @InjectView(R.id.race_prep_map_preview)
    ImageView trackDisplay;
    @InjectView(R.id.race_prep_race_btn)
    LinearLayout raceButton;
    @InjectView(R.id.race_prep_race_btn_label)
    TextView raceButtonLabel;
    @InjectView(R.id.race_prep_fuel_container)
    View fuelContainer;
    @InjectView(R.id.race_prep_change_car_btn)
    ImageButton changeCarButton;
    @InjectView(R.id.race_prep_change_car_container)
    FrameLayout changeCarContainer;
    @InjectView(R.id.race_prep_restricted_background)
    ImageView changeCarRestrictedBg;
    @InjectView(R.id.race_prep_restricted_text)
    TextView changeCarRestricted;
    @InjectView(R.id.race_prep_vs)
    ImageView raceVs;
    @InjectView(R.id.race_prep_message)
    TextView messageView;

    // Player
    @InjectView(R.id.race_prep_player_avatar)
    ImageView playerAvatar;
    @InjectView(R.id.race_prep_player_name)
    StyledTextView playerName;
    @InjectView(R.id.race_prep_player_level)
    StyledTextView playerLevel;
    @InjectView(R.id.race_prep_player_stats)
    StyledTextView playerStats;
    @InjectView(R.id.race_prep_player_respect)
    StyledTextView playerRespect;
    @InjectView(R.id.race_prep_player_car)
    ImageView playerCar;
    @InjectView(R.id.race_prep_car_description_player)
    CarDescriptionView playerCarDescription;

    // enemy
    @InjectView(R.id.race_prep_enemy_avatar)
    ImageView enemyAvatar;
    @InjectView(R.id.race_prep_enemy_name)
    StyledTextView enemyName;
    @InjectView(R.id.race_prep_enemy_level)
    StyledTextView enemyLevel;
    @InjectView(R.id.race_prep_enemy_stats)
    StyledTextView enemyStats;
    @InjectView(R.id.race_prep_enemy_respect)
    StyledTextView enemyRespect;
    @InjectView(R.id.race_prep_profile_btn)
    ImageButton enemyProfile;
    @InjectView(R.id.race_prep_enemy_car)
    ImageView enemyCar;
    @InjectView(R.id.race_prep_car_description_enemy)
    CarDescriptionView enemyCarDescription;

    // turf capture
    @InjectView(R.id.race_prep_cash)
    TextView turfCash;
    @InjectView(R.id.race_prep_cash_slash)
    TextView turfCashSlash;
    @InjectView(R.id.race_prep_cash_rate)
    TextView turfCashRate;
    @InjectView(R.id.race_prep_fuel_count)
    TextView fuelCount;
    @InjectView(R.id.turf_owned_max_cash)
    TextView maxCash;
    @InjectView(R.id.turf_owned_max_cash_container)
    LinearLayout maxContainer;

    // turf reward section
    @InjectView(R.id.race_prep_main_star_container)
    View starMainContainer;
    @InjectView(R.id.race_prep_star_container)
    View starContainer;
    @InjectView(R.id.race_prep_bronze_star)
    ImageView bronzeStar;
    @InjectView(R.id.race_prep_silver_star)
    ImageView silverStar;
    @InjectView(R.id.race_prep_gold_star)
    ImageView goldStar;
    @InjectView(R.id.race_prep_target_time)
    TextView targetTimeView;
    @InjectView(R.id.race_prep_best_time)
    TextView bestTimeView;

    @Inject
    Bus bus;
    @Inject
    CallbackCreator cbCreator;
    @Inject
    StingrayClient stingrayClient;
    @Inject
    StingrayAssetManager stingrayAssetManager;
    @Inject
    DriverManager driverManager;
    @Inject
    DateManager dateManager;
    @Inject
    StingrayTechTree techTree;
    @Inject
    TutorialManager tutorialManager;

    /**
     * Set to true by updateView (non-PVP) or updatePvpView once the opponent has been filled in,
     * and reset in onPause. onTurfsEvent only acts while this is false, so later turf updates
     * during the same resume are ignored.
     */
    private boolean viewLoaded = false;

    /**
     * turfProgression comes from onUnlockedTurfsEvent. onResume reads turfProgression.stars and
     * isCompleted() without a null check, so that event must have delivered it before the fragment
     * resumes.
     */
    protected TurfProgression turfProgression;
    protected CarType currentCarType, enemyCarType;
    protected Car currentCar;
    protected User currentUser;
    protected Driver currentDriver;
    protected TurfType turfType;
    /**
     * currentCity stays 0 until an UnlockedCitiesEvent arrives, and updateAllowedCarState treats 0
     * as "city not known yet".
     */
    protected int turfTypeId, currentCity;
    /**
     * Maps a car type id to the cities that unlock it. updateAllowedCarState uses it to build the
     * restriction text.
     */
    private SparseArray<List<City>> carUnlockedCities;

    /**
     * onCarsEvent compares the current car type id against this value to decide whether the player
     * car bitmap must be regenerated. It starts at 0.
     */
    protected int playerCarBitmapGeneratedId = 0;
    protected ApeBitmap playerCarBitmap = null, playerBitmap = null;

    /**
     * updatePvpView compares the opponent's carUsed.id against this value before it regenerates
     * the opponent car bitmap.
     */
    protected int enemyCarBitmapGeneratedId = 0;
    protected ApeBitmap enemyCarBitmap = null, enemyBitmap = null;

    /**
     * Holds the PVP turf state chosen by updatePvpView. startRace and onStartRaceEvent read its
     * id, owner and trackId for PVP races, and onPause sets it back to null.
     */
    protected Turf pvpTurfState;

    /**
     * When set, it is cancelled in onPause with cancel(false), which does not interrupt a task
     * that is already running.
     */
    private AsyncTask<Void, Void, Bitmap> bitmapGenerator = null;
    /**
     * Built in onResume from the earned PVE stars, then played by playAnimation after the avatar
     * slide-in. It stays empty for PVP turfs.
     */
    protected AnimatorSet starsSet = new AnimatorSet();
    /**
     * Becomes true once the intro animation starts. Later resumes then neither replay it nor
     * rebuild starsSet.
     */
    protected boolean playedAnimation;

    /**
     * Pulses the change car button. It is started when the current car is not allowed in the city
     * and ended when it is.
     */
    AnimatorSet changeCarAnim;

    /**
     * The Handler binds to the looper of the thread that constructs the fragment, and
     * updateFuelRunnable is posted on it.
     */
    Handler handler = new Handler();
    /**
     * Refreshes the fuel text and then reschedules itself after getNextEnergyUpdateTime, so the
     * loop runs until removeCallbacks is called. onPause removes it before currentDriver is set to
     * null, so a pending run never reads a null driver. onDriversEvent removes and reposts it so
     * only one loop runs at a time.
     */
    Runnable updateFuelRunnable = new Runnable() {
        @Override
        public void run() {
            int fuel = driverManager.getEnergy(currentDriver);
            fuelCount.setText(fuel + "/" + driverManager.getMaxEnergy());
            handler.postDelayed(updateFuelRunnable, driverManager.getNextEnergyUpdateTime(currentDriver));
        }
    };

    /**
     * The turf type id and the container id that the race fragment will later be added to are
     * passed as arguments. That way they survive the fragment being recreated.
     */
    public static RacePrepFragment newInstance(int viewContainerId, int turfTypeId) {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_TURF, turfTypeId);
        arguments.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
        RacePrepFragment fragment = new RacePrepFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is read without a null check, so the fragment must be created through
        // newInstance.
        turfTypeId = getArguments().getInt(ARG_TURF);
        turfType = techTree.getTurf(turfTypeId);

        changeCarAnim = new AnimatorSet();
        
        // The unlock map is read once per creation and reused by every updateAllowedCarState call.
        carUnlockedCities = techTree.getCarUnlockedCities();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // attachToRoot is false, so the fragment manager attaches the returned view itself.
            view = inflater.inflate(R.layout.fragment_race_prep, container, false);
        } catch (InflateException e) {
            // -------------------------------------------
            // On some devices the race prep page does not
            // properly get used.  This try/catch allows us
            // to alert the user that this device is not
            // able to use the page.
            // -------------------------------------------
            bus.post(new ToastEvent("Device is too slow! Unable to open race prep page."));
            // The back stack is popped to leave this page, and a null view is returned. onResume
            // then stops early because getView() is null.
            getFragmentManager().popBackStack();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be injected before the animators below can reference changeCarButton.
        Views.inject(this, view);

        // Each repeat scales the button from 1 to 1.1 and back in width, and from 1 to 1.2 and
        // back in height, over 700 ms, indefinitely. changeCarAnim plays both together so the
        // button pulses slightly more in height than in width.
        ValueAnimator scaleXUp = ObjectAnimator.ofFloat(changeCarButton, "scaleX", 1f, 1.1f, 1f);
        scaleXUp.setRepeatCount(ValueAnimator.INFINITE);
        scaleXUp.setDuration(700);
        scaleXUp.setInterpolator(new AccelerateDecelerateInterpolator());

        ValueAnimator scaleYUp = ObjectAnimator.ofFloat(changeCarButton, "scaleY", 1f, 1.2f, 1f);
        scaleYUp.setRepeatCount(ValueAnimator.INFINITE);
        scaleYUp.setDuration(700);
        scaleYUp.setInterpolator(new AccelerateDecelerateInterpolator());

        changeCarAnim.playTogether(scaleXUp, scaleYUp);
    }

    @Override
    public void onResume() {
        super.onResume();

        // -------------------------------------------
        // soft pause the ape surfaces
        // -------------------------------------------
        bus.post(new TurfsSoftPauseEvent());
        // The status bar is hidden here, and onPause restores it with RestoreStatusBarStateEvent.
        // The same pairing holds for the soft pause and soft resume of the turf surfaces.
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE));

        // no views were injected when the layout could not be inflated
        if (getView() == null) {
            return;
        }

        // -------------------------------------------
        // setting the fragment container to be a
        // sink for touch events to prevent the user
        // from interacting with the subviews
        // -------------------------------------------
        fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        raceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click that arrives while the fragment is pausing or paused is ignored, so a
                // race cannot start from a screen that is going away.
                if (RacePrepFragment.this.isResumed()) {
                    startRace();
                }
            }
        });

        // Returning false leaves the event unconsumed, so the container's own click listener still
        // fires. This listener only mirrors the pressed state onto the button so that it looks
        // pressed when the surrounding area is tapped.
        changeCarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    changeCarButton.setPressed(true);
                }

                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    changeCarButton.setPressed(false);
                }

                return false;
            }
        });

        enemyCarDescription.setDirection(false);

        // ----------------------------------------------------------
        // PVP turfs are filled in once their turf state arrives
        // through onTurfsEvent
        // ----------------------------------------------------------
        if (turfType.format != TurfType.Format.PVP) {
            // For PVE turfs the opponent car comes from the turf type, and the opponent driver
            // from turfType.owner.
            updateView();
            loadOpponentAvatar(turfType.owner);
        }

        fuelContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bus.post(new DisplayFuelGaugeEvent());
            }
        });

        // Only PVE and PVE boss turfs show stars. The switch falls through, so 3 earned stars turn
        // gold, silver and bronze white. Each animation is inserted at index 0, so for stars = 3
        // the list becomes [bronze, silver, gold], and for stars = 2 it becomes [bronze, silver].
        // Any value from 1 to 3 relabels the button "REMATCH!", and 0 or any other value adds
        // nothing.
        if (turfType.format == TurfType.Format.PVE || turfType.format == TurfType.Format.PVE_BOSS) {
            if (!playedAnimation) {
                ArrayList<Animator> stars = new ArrayList<Animator>();

                switch (turfProgression.stars) {
                    case 3:
                        goldStar.setImageDrawable(getResources().getDrawable(R.drawable.race_prep_white_star));
                        stars.add(0, buildStarAnimation(goldStar));
                    case 2:
                        silverStar.setImageDrawable(getResources().getDrawable(R.drawable.race_prep_white_star));
                        stars.add(0, buildStarAnimation(silverStar));
                    case 1:
                        bronzeStar.setImageDrawable(getResources().getDrawable(R.drawable.race_prep_white_star));
                        stars.add(0, buildStarAnimation(bronzeStar));
                        raceButtonLabel.setText("REMATCH!");
                    default:
                        break;
                }

                // With an empty list this set simply finishes at once when playAnimation runs it.
                starsSet.playSequentially(stars);
            }

            // Picks the next star to earn, capped at 3: stars 0 gives 1, stars 2 gives 3, and
            // stars 3 stays 3. If targetTimes has no entry for that key, the view keeps its layout
            // text.
            int targetStar = Math.min(3, turfProgression.stars + 1);
            if ( turfType.targetTimes.get(targetStar) != null )
                targetTimeView.setText(formatRaceTime(turfType.targetTimes.get(targetStar)));

            // PVE turfs pay a fixed reward count, so the per-hour rate, the slash and the cap
            // container are hidden.
            turfCash.setText(Integer.toString(turfType.rewardCount));
            turfCashRate.setVisibility(View.GONE);
            turfCashSlash.setVisibility(View.GONE);
            maxContainer.setVisibility(View.GONE);
        } else {
            // PVP turfs have no star rewards. updatePvpView later also hides the outer star
            // container and the best time.
            starContainer.setVisibility(View.GONE);
        }

        // A completed turf shows its best time. Otherwise a per-user message is shown, but only
        // when it is non-null and non-empty. currentUser is passed as it stands, even if no
        // UserEvent has arrived yet.
        if (turfProgression.isCompleted())
            bestTimeView.setText("BEST: " + formatRaceTime(turfProgression.bestRaceTime));
        else {
            bestTimeView.setText("BEST: N/A");
            String message = turfType.getMessage(currentUser);

            if (message != null && !message.equals("")) {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }
        }

        bus.post(new DisplayLoadingEvent(1));
    }

    @Override
    public void onPause() {
        super.onPause();

        bus.post(new RestoreStatusBarStateEvent());

        // Removing the fuel loop must come before currentDriver is set to null below.
        handler.removeCallbacks(updateFuelRunnable);

        // Setting currentDriver, currentCar and pvpTurfState to null, together with viewLoaded =
        // false, makes the next onDriversEvent, onCarsEvent and onTurfsEvent after a resume treat
        // their data as new and reload everything.
        currentDriver = null;
        freePlayerAvatar();
        freeOpponentAvatar();

        currentCar = null;
        freePlayerCar();
        freeOpponentCar();

        pvpTurfState = null;

        // soft resume the turf surfaces
        bus.post(new TurfsSoftResumeEvent());

        if (bitmapGenerator != null)
            bitmapGenerator.cancel(false);

        viewLoaded = false;
    }

    /**
     * lock/unlock the screen
     * @param lock true to lock, false to unlock
     */
    private void lockScreen(boolean lock) {
        // remove all click-able elements
        enemyProfile.setEnabled(!lock);
        // Only the interactive views are disabled. The touch-sink container is left as it is, and
        // the back button is blocked through the bus.
        changeCarContainer.setEnabled(!lock);
        changeCarButton.setEnabled(!lock);
        playerCar.setEnabled(!lock);
        raceButton.setEnabled(!lock);

        // remove the ability to go back
        bus.post(new BackButtonDisabledEvent(lock));
    }


    /**
     * grab an event and find out if any of them are
     * a PVP turf state containing a turf id that
     * matches this ones, if so then grab it and
     * update the view
     *
     * @param ev - turf event
     */
    @Subscribe
    public void onTurfsEvent(TurfsEvent ev) {
        // Only PVP turfs use this path, and only while the view exists, nothing has been loaded
        // and no state has been chosen. A null result from getTurfs for this city is ignored.
        if (getView() != null && !viewLoaded && turfType.format == TurfType.Format.PVP && pvpTurfState == null) {
            SparseArray<Turf> turfStates = ev.getTurfs(turfType.cityId);
            if (turfStates != null) {
                for (int i = 0; i < turfStates.size(); i++) {
                    Turf turf = turfStates.valueAt(i);
                    // finding a turf with the same ids as this turf
                    if (turf.cityId == turfType.cityId && turf.districtId == turfType.districtId && turf.positionId == turfType.positionId) {
                        updatePvpView(turf);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets up the layout and the opponent car for non-PVP turfs
     */
    private void updateView() {
        // The profile button stays hidden for non-PVP turfs. loadOpponentAvatar hides it as well.
        enemyProfile.setVisibility(View.INVISIBLE);

        // Boss turfs get their own background. Both cars are pinned to the bottom corners, the
        // player bottom-left and the enemy bottom-right, using the same top and horizontal margins
        // and a boss-specific bottom margin.
        if (turfType.format == TurfType.Format.PVE_BOSS) {
            fragmentContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.turf_boss_background));

            // repositioning player car
            FrameLayout.LayoutParams playerCarLp = (FrameLayout.LayoutParams)playerCar.getLayoutParams();
            playerCarLp.topMargin = (int) getResources().getDimension(R.dimen.race_prep_car_margin_top);
            playerCarLp.bottomMargin = (int) getResources().getDimension(R.dimen.race_prep_boss_car_margin_bottom);
            playerCarLp.leftMargin = (int) getResources().getDimension(R.dimen.race_prep_car_margin_horizontal);
            playerCarLp.gravity = (Gravity.BOTTOM | Gravity.LEFT);
            playerCar.setLayoutParams(playerCarLp);

            // repositioning enemy car
            FrameLayout.LayoutParams enemyCarLp = (FrameLayout.LayoutParams)enemyCar.getLayoutParams();
            enemyCarLp.topMargin = (int) getResources().getDimension(R.dimen.race_prep_car_margin_top);
            enemyCarLp.bottomMargin = (int) getResources().getDimension(R.dimen.race_prep_boss_car_margin_bottom);
            enemyCarLp.rightMargin = (int) getResources().getDimension(R.dimen.race_prep_car_margin_horizontal);
            enemyCarLp.gravity = (Gravity.BOTTOM | Gravity.RIGHT);
            enemyCar.setLayoutParams(enemyCarLp);
        }

        // non-PVP turfs carry the opponent car in the turf type
        if (turfType.format != TurfType.Format.PVP) {
            enemyCarType = techTree.getCarType(turfType.carUsed.id);
            enemyCarDescription.setCarType(enemyCarType);
            enemyCarDescription.setPP(turfType.carUsed.performanceRating);
            // The turf owner's id is passed as the driver id for the opponent car bitmap.
            generateOpponentCarBitmap(enemyCarType, turfType.carUsed, turfType.owner.id);

            viewLoaded = true;
        }
    }

    /**
     * Update the view for a PVP turf state
     * @param updatedTurf turf state object
     */
    private void updatePvpView(Turf updatedTurf) {
        // The opponent avatar is reloaded only the first time or when the owner id changes, so
        // repeated states from the same owner keep the current bitmap.
        if ( pvpTurfState == null || pvpTurfState.owner.id != updatedTurf.owner.id ) {
            freeOpponentAvatar();
            loadOpponentAvatar(updatedTurf.owner);
        }

        pvpTurfState = updatedTurf;

        starMainContainer.setVisibility(View.GONE);
        targetTimeView.setText(formatRaceTime(pvpTurfState.time));
        bestTimeView.setVisibility(View.GONE);

        // Earnings are shown as whole dollars, for example 120 becomes "$120". The cap is
        // truncated by the int cast, so 99.9 becomes "$99".
        turfCash.setText(String.format("$%d", updatedTurf.getEarningsPerHour()));
        maxContainer.setVisibility(View.VISIBLE);
        maxCash.setText(String.format("$%d", (int)updatedTurf.earningsCap));

        // grab car data
        enemyCarType = techTree.getCarType(updatedTurf.carUsed.id);
        enemyCarDescription.setCarType(enemyCarType);
        enemyCarDescription.setPP(updatedTurf.carUsed.performanceRating);

        // see if we need to generate car bitmap
        // based on whether or not the car is
        // different from what the status has
        if ( updatedTurf.carUsed.id != enemyCarBitmapGeneratedId ) {
            if ( enemyCarBitmap != null )
                freeOpponentCar();

            generateOpponentCarBitmap(enemyCarType, updatedTurf.carUsed, updatedTurf.owner.id);
        }

        // the opponent's profile button is only shown
        // for owners other than user id 1
        if ( pvpTurfState.owner.userId != 1 ) {
            // The listener reads pvpTurfState at click time rather than keeping the owner from
            // this call. It replaces the listener that loadOpponentAvatar set earlier, because a
            // view keeps only its last click listener.
            enemyProfile.setVisibility(View.VISIBLE);
            enemyProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bus.post(new DisplayProfileEvent(pvpTurfState.owner.userId));
                }
            });
        }

        viewLoaded = true;
    }

    /**
     * Check the car and city and see if the currently selected
     * car is ready to drive within the city.
     * <p/>
     * Enables the race button for an allowed car, otherwise disables it,
     * shows the restriction text and pulses the change car button.
     * <p/>
     */
    private void updateAllowedCarState() {
        // Both the car type (from onCarsEvent) and the city (from onUnlockedCitiesEvent) are
        // needed. Both handlers call this method, so whichever event arrives second does the work.
        if (currentCarType == null || currentCity == 0) {
            // if it is currently null, we have not been given the needed information yet
            return;
        }

        // check if the valid car list contains this car
        City city = techTree.getCity(currentCity);
        // A car is allowed when its type id appears in the city's validCars.
        if (city.validCars.contains(currentCarType.id)) {
            // allowed car
            raceButton.setEnabled(true);
            changeCarRestricted.setVisibility(View.GONE);
            changeCarRestrictedBg.setVisibility(View.GONE);
            changeCarAnim.end();
        } else {
            raceButton.setEnabled(false);
            changeCarRestricted.setVisibility(View.VISIBLE);

            // build up the unlocked cities text
            List<City> unlockedCities = carUnlockedCities.get(currentCarType.id);
            if ( unlockedCities == null )
            {
                changeCarRestricted.setText(getResources().getString(R.string.car_select_restriction_text_no_info));
            }
            else
            {
                StringBuilder unlockedBy = new StringBuilder();
                for ( int i=0; i<unlockedCities.size(); i++ )
                {
                    if ( i > 0 ) {
                        unlockedBy.append(", ");
                    }
                    City unlockingCity = unlockedCities.get(i);

                    unlockedBy.append(unlockingCity.name);
                }

                String str = getResources().getString(R.string.car_select_restriction_text, unlockedBy);
                changeCarRestricted.setText(str);
            }
            changeCarRestrictedBg.setVisibility(View.VISIBLE);
            // The pulse is started whenever the car is disallowed, and ended in the allowed
            // branch.
            changeCarAnim.start();
        }
    }

    /**
     * Grab an event and set the user
     *
     * @param ev - user event
     */
    @Subscribe
    public void onUserEvent(UserEvent ev) {
        currentUser = ev.user;
    }

    @OnClick({R.id.race_prep_change_car_btn, R.id.race_prep_change_car_container})
    public void onChangeCar() {
        bus.post( new StartAudioOneShotEvent( "Race_Prep_Change_Car_Click" ) );

        // This local currentCarType shadows the field and is taken from currentCar, so currentCar
        // must already be set by onCarsEvent.
        CarType currentCarType = techTree.getCarType(currentCar.typeId);
        Class<?> carSelectClz = CarSelectDialogFragment.class;
        Fragment carSelectFragment = getFragmentManager().findFragmentByTag(CarSelectDialogFragment.TAG);
        // isInstance is false for null, so the dialog is shown only when no
        // CarSelectDialogFragment is already registered under its tag. This keeps the two
        // change-car views from opening two dialogs.
        if (!carSelectClz.isInstance(carSelectFragment)) {
            CarSelectDialogFragment carSelect = CarSelectDialogFragment.newInstance(currentCarType, true, true);
            carSelect.show(getFragmentManager(), CarSelectDialogFragment.TAG);
        }
    }

    /**
     * Generates a bitmap of the player car type and places it in the imageview
     * for a new car brought in.
     *
     * @param currentCarType current car's type
     */
    private void generatePlayerCarBitmap(CarType currentCarType) {
        // The same camera setup is used for the opponent car. Only the config factory and the
        // source car differ.
        CarBitmapConfig config = CarBitmapConfig.createForPlayer(currentCar, currentCarType, CarBitmapConfig.PlayerBitmapLocations.RACEPREP);

        config.dimension = (int) getResources().getDimension(R.dimen.race_prep_car_bitmap_size);
        config.angle = 26f;
        config.distance = currentCarType.cameraDistance;
        // The camera height scales with the camera distance: a distance of 70 gives a height of
        // 22, and 140 gives 44.
        config.cameraHeight = 22f * (currentCarType.cameraDistance / 70f);
        config.enableDepthOfField = false;
        config.focusDistance = 2048f;
        config.blurDistance = 2050f;
        config.nearPlane = 32f;
        config.nearPlaneWidth = 10f;
        config.forceGenerate = false;

        stingrayAssetManager.loadCarBitmapInBackground(config, new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(playerCar) {
            @Override
            public void onSuccess(ApeBitmap bitmap) {
                super.onSuccess(bitmap);

                // The superclass callback shows the bitmap in playerCar. The previous bitmap is
                // recycled only when a different instance arrives, so a repeated delivery of the
                // same instance is not recycled while on screen.
                if (playerCarBitmap != bitmap) {
                    if (playerCarBitmap != null) {
                        playerCarBitmap.recycle();
                    }
                    playerCarBitmap = bitmap;
                }
            }
        });
    }

    private void generateOpponentCarBitmap(CarType enemyCarType, CarUsed carUsed, int driverId) {
        CarBitmapConfig config = CarBitmapConfig.createForOtherPlayer(enemyCarType, "raceprep", carUsed, driverId, turfType.version);

        config.dimension = (int) getResources().getDimension(R.dimen.race_prep_car_bitmap_size);
        config.angle = 26f;
        config.distance = enemyCarType.cameraDistance;
        config.cameraHeight = 22f * (enemyCarType.cameraDistance / 70f);
        config.enableDepthOfField = false;
        config.focusDistance = 2048f;
        config.blurDistance = 2050f;
        config.nearPlane = 32f;
        config.nearPlaneWidth = 10f;
        config.forceGenerate = false;

        // PVP opponents have both disk and memory caching turned off for their car bitmaps.
        if(turfType.format == TurfType.Format.PVP) {
            config.cacheToDisk = false;
            config.cacheInMemory = false;
        }

        stingrayAssetManager.loadCarBitmapInBackground(config, new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(enemyCar) {
            @Override
            public ApeBitmap onLoaded(ApeBitmap loadedBitmap) {
                // The loaded bitmap is mirrored and then recycled. This requires flipBitmap to
                // return a separate bitmap, which is the one that gets displayed and stored.
                ApeBitmap flippedBitmap = StingrayAssetManager.flipBitmap(loadedBitmap);
                loadedBitmap.recycle();
                return flippedBitmap;
            }

            @Override
            public void onSuccess(ApeBitmap bitmap) {
                super.onSuccess(bitmap);

                // Same rule as for the player car: the old bitmap is recycled only when a
                // different one replaces it.
                if (enemyCarBitmap != bitmap) {
                    if (enemyCarBitmap != null) {
                        enemyCarBitmap.recycle();
                    }
                    enemyCarBitmap = bitmap;
                }
            }
        });
    }

    /**
     * Generates the bitmap for the player's driver and places it in the imageview
     */
    private void loadPlayerAvatar() {
        // Storing the bitmap and calling playAnimation means the intro starts only after both this
        // avatar and the opponent's have loaded.
        stingrayAssetManager.loadAvatarBitmapInBackground(
                currentDriver.avatarId,
                currentDriver.avatarType,
                StingrayAssetManager.AVATAR_SIZE.LARGE,
                false,
                playerAvatar,
                new ApeAssetManager.ApeBitmapLoadedCallback() {
            public void onSuccess(ApeBitmap b) {
                playerBitmap = b;
                playAnimation();
            }
        });
    }

    /**
     * Places the player's driver data into the coresponding views
     */
    private void loadPlayerInfo() {
        playerName.setText(currentDriver.name);
        playerLevel.setText(Integer.toString(currentDriver.level));
        // race_prep_stats is a format string that receives the driver's total stats.
        playerStats.setText(String.format(getResources().getString(R.string.race_prep_stats), currentDriver.totalDriverStats));
        playerRespect.setText(Integer.toString(currentDriver.respect));
    }

    /**
     * Loads the opponent's driver stats into the corresponding views and generates
     * the opponent's bitmap into the imageview
     *
     * @param opponentDriver - the driver's turf, from PVE or PVP
     */
    private void loadOpponentAvatar(final DriverShallow opponentDriver) {
        // Like the player avatar, a successful load stores the bitmap and tries to start the intro
        // animation.
        stingrayAssetManager.loadAvatarBitmapInBackground(
                opponentDriver.avatarId,
                opponentDriver.avatarType,
                StingrayAssetManager.AVATAR_SIZE.LARGE,
                true,
                enemyAvatar,
                new ApeAssetManager.ApeBitmapLoadedCallback() {
            public void onSuccess(ApeBitmap b) {
                enemyBitmap = b;
                playAnimation();
            }
        });

        enemyName.setText(opponentDriver.name);
        enemyLevel.setText(Integer.toString(opponentDriver.level));
        enemyRespect.setText(Integer.toString(opponentDriver.respect));

        // PVP shows the opponent's own total stats and a profile button that opens their profile.
        // Other formats show the turf type's driver stats and hide the button.
        if(turfType.format == TurfType.Format.PVP) {
            enemyStats.setText(String.format(getResources().getString(R.string.race_prep_stats), opponentDriver.totalDriverStats));

            enemyProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bus.post(new DisplayLoadingEvent(0));
                    bus.post(new DisplayProfileEvent(opponentDriver.id));
                }
            });
        } else {
            enemyStats.setText(String.format(getResources().getString(R.string.race_prep_stats), turfType.driverStats.getTotalStats()));
            enemyProfile.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Recycles the player's avatar bitmap
     */
    private void freePlayerAvatar() {
        if (playerBitmap != null) {
            playerBitmap.recycle();
            // Recycles the avatar bitmap and clears the view's image. playerBitmap itself is not
            // set to null here.
            playerAvatar.setImageBitmap(null);
        }
    }

    /**
     * Recycles the player's car bitmap
     */
    private void freePlayerCar() {
        if (playerCarBitmap != null) {
            playerCar.setImageDrawable(null);
            playerCarBitmap.recycle();
            // Setting the field to null keeps a later onSuccess from recycling this bitmap a
            // second time.
            playerCarBitmap = null;
        }
    }

    /**
     * Recycles the opponent's avatar bitmap
     */
    private void freeOpponentAvatar() {
        if (enemyBitmap != null) {
            enemyBitmap.recycle();
            enemyAvatar.setImageBitmap(null);
        }
    }

    /**
     * Recycles the Enemy's car bitmap
     */
    private void freeOpponentCar() {
        if (enemyCarBitmap != null) {
            enemyCar.setImageDrawable(null);
            enemyCarBitmap.recycle();
            // Setting the field to null keeps a later onSuccess or updatePvpView from recycling it
            // again.
            enemyCarBitmap = null;
        }
    }

    /**
     * Grab an event and set the car
     *
     * @param ev - cars event
     */
    @Subscribe
    public void onCarsEvent(CarsEvent ev) {
        // The check compares references, so re-delivery of the same Car instance is ignored. A new
        // instance with the same data is still processed.
        if (getView() != null && ev.getCurrentCar() != null && currentCar != ev.getCurrentCar()) {
            currentCar = ev.getCurrentCar();
            currentCarType = techTree.getCarType(currentCar.typeId);
            playerCarDescription.setCarType(currentCarType);
            playerCarDescription.setPP(currentCar.performanceRating);

            // The allowed state is checked before the bitmap work, so the race button reflects the
            // new car right away.
            updateAllowedCarState();

            // ----------------------------------------------
            // compare the "generated id" of the bitmap we
            // have generated against the current car type
            // id, if they don't match, then we have a new car
            // ----------------------------------------------
            if (currentCarType.id != playerCarBitmapGeneratedId) {

                // make sure to unload current one
                if (playerCarBitmap != null) {
                    freePlayerCar();
                }

                generatePlayerCarBitmap(currentCarType);
            }
        }
    }

    /**
     * Grab an event and set the current driver.
     *
     * @param ev - driver event
     */
    @Subscribe
    public void onDriversEvent(DriversEvent ev) {
        // An empty or null driver list is ignored, and so is an event that arrives without a view.
        if (getView() != null && ev.drivers != null && ev.drivers.size() > 0) {
            Driver prevDriver = currentDriver;
            currentDriver = ev.getCurrentDriver();

            // only reload the avatar if the driver
            // has different avatar data
            if (prevDriver == null || prevDriver.avatarType != currentDriver.avatarType || prevDriver.avatarId != currentDriver.avatarId) {
                loadPlayerAvatar();
            }
            loadPlayerInfo();

            // Removing before posting keeps exactly one fuel loop running, and post runs its first
            // update right away.
            handler.removeCallbacks(updateFuelRunnable);
            handler.post(updateFuelRunnable);
        }
    }

    @Subscribe
    public void onUnlockedTurfsEvent(UnlockedTurfsEvent ev) {
        // If the event has no entry for this turf, the previous progression is kept.
        if (ev.unlockedTurfs != null && ev.unlockedTurfs.get(turfTypeId) != null) {
            turfProgression = ev.unlockedTurfs.get(turfTypeId);
        }
    }

    @Subscribe
    public void onUnlockedCitiesEvent(UnlockedCitiesEvent ev) {
        currentCity = ev.currentCity;
        // A city change can flip the allowed state of the current car, so it is rechecked here.
        updateAllowedCarState();
    }

    @Subscribe
    public void onStartRaceEvent(final StartRaceEvent ev) {
        if (ev.error == null) {
            // The race setup is posted to a new Handler, which binds to the calling thread's
            // looper, so the fragment transaction runs on a later pass of that looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    // don't let the user back out of the race screen
                    bus.post(new BackButtonDisabledEvent(true));

                    Replay replay;
                    int trackId;

                    // PVP races replay the server's data on the turf state's track. Other formats
                    // use the replay and track stored on the turf type.
                    if ( turfType.format == TurfType.Format.PVP )
                    {
                        replay = ev.replay;
                        trackId = pvpTurfState.trackId;
                    }
                    else
                    {
                        replay = turfType.getPveReplay();
                        trackId = turfType.trackId;
                    }

                    Fragment raceFragment = null;

                    // tutorial races for the first turfs of city 3, district 0
                    if ( turfType.cityId == 3 && turfType.districtId == 0 )
                    {
                        // Positions 0 to 3 each map to one tutorial race, used until its tutorial
                        // task is completed. Any other position, or a completed task, leaves
                        // raceFragment null.
                        switch ( turfType.positionId )
                        {
                            case 0:
                                if ( !tutorialManager.isTaskCompleted("turf_1") )
                                {
                                    raceFragment = Turf1TutorialRaceFragment.newInstance(
                                        getArguments().getInt(ARG_VIEW_CONTAINER_ID),
                                        RacePrepFragment.this.turfTypeId,
                                        currentCar, enemyCarType.id, replay, trackId );
                                }
                                break;

                            case 1:
                                if ( !tutorialManager.isTaskCompleted("turf_2_rerace") )
                                {
                                    raceFragment = Turf2TutorialRaceFragment.newInstance(
                                        getArguments().getInt(ARG_VIEW_CONTAINER_ID),
                                        RacePrepFragment.this.turfTypeId,
                                        currentCar, enemyCarType.id, replay, trackId );
                                }
                                break;

                            case 2:
                                if ( !tutorialManager.isTaskCompleted("turf_3") )
                                {
                                    raceFragment = Turf3TutorialRaceFragment.newInstance(
                                        getArguments().getInt(ARG_VIEW_CONTAINER_ID),
                                        RacePrepFragment.this.turfTypeId,
                                        currentCar, enemyCarType.id, replay, trackId );
                                }
                                break;

                            case 3:
                                if ( !tutorialManager.isTaskCompleted("turf_4") )
                                {
                                    raceFragment = Turf4TutorialRaceFragment.newInstance(
                                        getArguments().getInt(ARG_VIEW_CONTAINER_ID),
                                        RacePrepFragment.this.turfTypeId,
                                        currentCar, enemyCarType.id, replay, trackId );
                                }
                                break;
                        }
                    }

                    if ( raceFragment == null ) {
                        // standard race fragment
                        raceFragment = RaceFragment.newInstance(
                            getArguments().getInt(ARG_VIEW_CONTAINER_ID),
                            RacePrepFragment.this.turfTypeId,
                            currentCar, enemyCarType.id, replay, trackId );
                    }

                    // The turfs list is found by its tag and removed together with this fragment.
                    // The race fragment is added under RaceFragment.TAG even when it is a tutorial
                    // race. addToBackStack lets a back press reverse the whole transaction.
                    getFragmentManager().beginTransaction()
                            // remove turf fragment
                            .remove(getFragmentManager().findFragmentByTag(TurfsFragment.TAG))
                            // remove this prep fragment
                            .remove(RacePrepFragment.this)
                            .add(getArguments().getInt(ARG_VIEW_CONTAINER_ID), raceFragment, RaceFragment.TAG)
                            .addToBackStack(null)
                            .commit();
                }
            });
        } else {
            if (ev.error.isNetworkError()) {
                bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
            }

            // Any error unlocks the screen, but only network errors show a toast.
            lockScreen(false);
        }
    }

    /**
     * Start the race
     */
    public void startRace() {
        // Nothing happens until a driver has arrived through onDriversEvent.
        if (currentDriver != null) {
            if (driverManager.getEnergy(currentDriver) > 0) {
                bus.post( new StartAudioOneShotEvent( "Race_Prep_Race_Click", new float[] { AudioConstants.RACE_PREP_RACE_CLICK_HAVE_FUEL } ) );
                // PVP requests use the chosen turf state's id and owner, so pvpTurfState must be
                // set. PVE requests use the turf type id.
                if (turfType.format == TurfType.Format.PVP) {
                    stingrayClient.startRace(
                            turfType.cityId,
                            pvpTurfState.id, currentCar.id,
                            pvpTurfState.owner.id,
                            cbCreator.forEvent(StartRaceEvent.class, true)
                    );
                } else {
                    stingrayClient.startPveRace(
                            turfType.cityId,
                            turfTypeId,
                            currentCar.id,
                            cbCreator.forEvent(StartRaceEvent.class, true)
                    );
                }

                // The screen stays locked until onStartRaceEvent either replaces this fragment or
                // unlocks it after an error.
                lockScreen(true);
            } else {
                bus.post( new StartAudioOneShotEvent( "Race_Prep_Race_Click", new float[] { AudioConstants.RACE_PREP_RACE_CLICK_NO_FUEL } ) );
                // driver does not have any energy left
                bus.post(new DisplayFuelGaugeEvent());
            }
        }
    }

    private String formatRaceTime(int ms) {
        // Milliseconds are converted to float seconds, so 83450 becomes 83.45 before Turf formats
        // it for display.
        return Turf.getRaceDisplayTime(ms / 1000f);
    }

    /**
     * Each star scales and fades from 0 to 1 in 150 ms with an overshoot. It is made visible only
     * when its own animation starts, so stars further down the sequence appear one after another.
     */
    private Animator buildStarAnimation(final View view) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator starXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f);
        ObjectAnimator starYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        set.playTogether(starXAnimator, starYAnimator, alphaAnimator);

        set.setDuration(150);
        set.setInterpolator(new OvershootInterpolator());

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        });

        return set;
    }

    private void playAnimation() {
        // Both avatar callbacks call this method, so the intro starts once, when the second avatar
        // bitmap has loaded.
        if (!playedAnimation && playerBitmap != null && enemyBitmap != null) {

            // all animation elements
            AnimatorSet all = new AnimatorSet();

            // Avatar animation
            ObjectAnimator playerAvatarAnimator = ObjectAnimator.ofFloat(playerAvatar, "translationX", -playerBitmap.getBitmap().getWidth(), 0f);
            playerAvatarAnimator.setInterpolator(new OvershootInterpolator());

            ObjectAnimator enemyAvatarAnimator = ObjectAnimator.ofFloat(enemyAvatar, "translationX", enemyBitmap.getBitmap().getWidth(), 0f);
            enemyAvatarAnimator.setInterpolator(new OvershootInterpolator());

            AnimatorSet avatarSet = new AnimatorSet();
            avatarSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    playerAvatar.setVisibility(View.VISIBLE);
                    enemyAvatar.setVisibility(View.VISIBLE);
                }
            });

            // setDuration on avatarSet gives every child, including vsSet, a length of 250 ms.
            // vsSet also starts 100 ms late.
            avatarSet.setDuration(250);

            // vs animation
            AnimatorSet vsSet = new AnimatorSet();
            ObjectAnimator vsX = ObjectAnimator.ofFloat(raceVs, "scaleX", 1f, 1.5f, 1f);
            ObjectAnimator vsY = ObjectAnimator.ofFloat(raceVs, "scaleY", 1f, 1.5f, 1f);
            vsSet.playTogether(vsX, vsY);

            vsSet.setStartDelay(100);
            vsSet.setDuration(250);

            avatarSet.playTogether(playerAvatarAnimator, enemyAvatarAnimator, vsSet);

            // The earned stars play only after the avatar and "vs" animations finish.
            all.playSequentially(avatarSet, starsSet);
            all.start();

            playedAnimation = true;
        }
    }
}
