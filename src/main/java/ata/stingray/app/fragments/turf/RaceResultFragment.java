/*
 * Shows the end-of-race screen: a win or lose banner, the finish time, a star rating, the driver
 * avatar, a rendered player car and the reward crates inherited from CrateRewardFragment.
 * newInstance packs the race data into arguments, onCreate unpacks them, and onViewCreated builds
 * the reward list and the text. Bus events then fill in the driver, the car bitmap, the PvP turf
 * state and the turf progression. onFinishCollection reads these to queue a TurfRaced message and
 * then posts navigation, after a wall-post dialog when a PvP race was won. onPause restores the
 * status bar, dialogs and audio and recycles both loaded bitmaps.
 */
package ata.stingray.app.fragments.turf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.events.media.StartAudioInstanceEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.events.media.StopAudioInstanceEvent;
import ata.stingray.R;
import ata.stingray.app.fragments.crates.CrateRewardFragment;
import ata.stingray.core.CarBitmapConfig;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.ComponentsEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.QueueUpdateAnimationsEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.TurfsEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UnlockedTurfsEvent;
import ata.stingray.core.events.client.dialog.EnableDialogsEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfsEvent;
import ata.stingray.core.events.client.navigation.NavigationEvent;
import ata.stingray.core.events.client.transients.EnableTransientNotificationEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.RaceResult;
import ata.stingray.core.resources.RaceReward;
import ata.stingray.core.resources.RaceRewardItem;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.TurfProgression;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.services.MessageQueueManager;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class RaceResultFragment  extends CrateRewardFragment {
    public static final String TAG = RaceResultFragment.class.getCanonicalName();

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them, so
     * both sides must use the same constant.
     */
    protected static final String ARG_PLAYER_FINISH_TIME = "arg_player_finish_time";
    protected static final String ARG_ENEMY_FINISH_TIME = "arg_enemy_finish_time";
    protected static final String ARG_CAR = "arg_car";
    protected static final String ARG_ENEMY_DRIVER = "arg_enemy_driver";
    protected static final String ARG_TURF_TYPE_ID = "arg_turf_type_id";

    protected static final String ARG_RACE_RESULT = "arg_race_result";

    /**
     * onViewCreated, onPause, playEnterAnimation and onFinishCollection all read this without a
     * null check, so the arguments must carry it.
     */
    protected RaceResult raceResult;
    protected float playerFinishTimeSecs;
    protected float enemyFinishTimeSecs;
    /**
     * Latest current driver from DriversEvent. It is compared with the previous one to decide
     * whether the avatar reloads, and it is passed into TurfRaced messages.
     */
    protected Driver driver;
    /**
     * Set by the avatar load callback and recycled in onPause. A null value here forces a reload
     * on the next DriversEvent.
     */
    protected ApeBitmap avatarApeBitmap;

    /**
     * Assigned by Views.inject in onViewCreated and null before that, so no code may touch them
     * earlier.
     */
    @InjectView(R.id.race_result_score_container) ViewGroup scoreContainer;
    @InjectView(R.id.race_result_status) TextView resultStatus;
    @InjectView(R.id.race_result_time_difference) TextView playerTime;
    @InjectView(R.id.race_result_avatar) ImageView avatar;
    @InjectView(R.id.race_result_car) ImageView playerCar;
    @InjectView(R.id.race_result_bronze_star) ImageView bronzeStar;
    @InjectView(R.id.race_result_silver_star) ImageView silverStar;
    @InjectView(R.id.race_result_gold_star) ImageView goldStar;

    /**
     * onCreate already calls techTree, so injection must be complete by the time super.onCreate
     * returns.
     */
    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject StingrayTechTree techTree;
    @Inject MessageQueueManager messageQueueManager;

    /**
     * Present only when newInstance received one. onFinishCollection reads its userId after a PvP
     * win.
     */
    protected DriverShallow enemyDriver;
    protected Car car;
    protected int turfTypeId;
    protected TurfType turfType;
    /**
     * Turf from TurfsEvent whose city, district and position match turfType. Its owner fills the
     * PvP TurfRaced messages.
     */
    protected Turf pvpTurfState;
    /**
     * Entry for turfTypeId from UnlockedTurfsEvent. Its isCompleted decides which driver goes into
     * the message after a non-PvP loss.
     */
    protected TurfProgression turfProgression;

    /**
     * Car bitmap currently shown. onSuccess replaces it, recycling the old one, and onPause
     * releases it.
     */
    private ApeBitmap playerCarBitmap;

    /**
     * The enemy driver key is left out when null, so onCreate can test containsKey instead of
     * storing null. The race result and car travel as Parcelables.
     */
    public static RaceResultFragment newInstance(RaceResult result, float playerFinishTimeSec, float enemyFinishTimeSec, Car car, int turfTypeId, DriverShallow enemyDriver){
        Bundle args = new Bundle();
        args.putParcelable(ARG_RACE_RESULT, result);
        args.putFloat(ARG_PLAYER_FINISH_TIME, playerFinishTimeSec);
        args.putFloat(ARG_ENEMY_FINISH_TIME, enemyFinishTimeSec);
        args.putParcelable(ARG_CAR, car);
        args.putInt(ARG_TURF_TYPE_ID, turfTypeId);
        if(enemyDriver != null){
            args.putParcelable(ARG_ENEMY_DRIVER, enemyDriver);
        }

        RaceResultFragment ret = new RaceResultFragment();
        ret.setArguments(args);
        return ret;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            playerFinishTimeSecs = getArguments().getFloat(ARG_PLAYER_FINISH_TIME);
            enemyFinishTimeSecs = getArguments().getFloat(ARG_ENEMY_FINISH_TIME);
            // Without the key, enemyDriver keeps its null default.
            if(getArguments().containsKey(ARG_ENEMY_DRIVER)){
                enemyDriver = getArguments().getParcelable(ARG_ENEMY_DRIVER);
            }
            raceResult = getArguments().getParcelable(ARG_RACE_RESULT);
            car = getArguments().getParcelable(ARG_CAR);
            turfTypeId = getArguments().getInt(ARG_TURF_TYPE_ID);
            // The turf type is looked up once by id; every later format check uses this cached
            // value.
            turfType = techTree.getTurf(turfTypeId);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_race_result, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the adapter and text views below are used. It also binds the inherited
        // crate views through the parent injector.
        Views.inject(this, view);

        // Setup the crates
        List<RaceRewardItem> crates = new ArrayList<RaceRewardItem>();
        // Crates are listed in this order: EXP, cash and premium, each only when positive, then
        // any explicit crate items. For example, exp 120, cash 0, premium 5 and two crates give
        // EXP, PREMIUM, crate, crate, which is four items.
        RaceReward rewards = raceResult.raceReward;

        if(raceResult.raceReward.exp > 0){
            crates.add(RaceRewardItem.forDefaultReward(RaceRewardItem.Type.EXP, raceResult.raceReward.exp));
        }
        if(raceResult.raceReward.cash > 0){
            crates.add(RaceRewardItem.forDefaultReward(RaceRewardItem.Type.CASH, raceResult.raceReward.cash));
        }
        if(raceResult.raceReward.premium > 0){
            crates.add(RaceRewardItem.forDefaultReward(RaceRewardItem.Type.PREMIUM, raceResult.raceReward.premium));
        }
        if(rewards.crates != null && !rewards.crates.isEmpty()){
            crates.addAll(rewards.crates);
        }
        // If nothing was earned, the inherited adapter receives an empty list.
        cratesRewardAdapter.setRewards(crates);

        // Status
        if(raceResult.winRace){
            resultStatus.setText("YOU WIN!"); 
            resultStatus.setTextColor(getResources().getColor(R.color.white));
        }else{
            resultStatus.setText("YOU LOSE!");
            resultStatus.setTextColor(getResources().getColor(R.color.stingray_red));
        }

        // Formatting is left to Turf.getRaceDisplayTime; only the seconds suffix is added here.
        String time = Turf.getRaceDisplayTime(playerFinishTimeSecs);
        playerTime.setText(time + "s");

    }

    @Override public void onResume() {
        super.onResume();
        // Hidden only while resumed; onPause posts the matching restore event.
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE));
    }

    @Override public void onPause() {
        super.onPause();
        bus.post(new RestoreStatusBarStateEvent());

        // Re-enables dialogs and transient notifications, swaps the race loop for the music track,
        // and queues update animations flagged with whether the race was won.
        bus.post(new EnableDialogsEvent(true, 500));
        bus.post(new EnableTransientNotificationEvent(true, 500));
        bus.post(new StopAudioInstanceEvent("Race_Loop"));
        bus.post(new StartAudioInstanceEvent("Music"));
        bus.post(new QueueUpdateAnimationsEvent(false, raceResult.winRace));

        // Ensure the bitmap gets cleared
        if(playerCarBitmap != null) {
            // The bitmap is recycled, the ImageView stops referencing it, and the field is nulled.
            // Nulling the field lets a later onSuccess store a new bitmap without recycling this
            // one again.
            playerCarBitmap.recycle();
            playerCar.setImageBitmap(null);
            playerCarBitmap = null;
        }

        if(avatarApeBitmap != null) {
            // A null avatarApeBitmap makes the next DriversEvent load the avatar again, even if
            // the driver is unchanged.
            avatarApeBitmap.recycle();
            avatar.setImageBitmap(null);
            avatarApeBitmap = null;
        }
    }

    @Override @Subscribe public void onCarsEvent(CarsEvent ev) {
        // After the parent handles the event, the car image is rendered for the inherited
        // currentCar, using its car type from the tech tree. Nothing is rendered while currentCar
        // is null.
        super.onCarsEvent(ev);

        if(currentCar != null){
            generatePlayerCarBitmap(currentCar, techTree.getCarType(currentCar.typeId));
        }
    }

    @Subscribe public void onDriversEvent(DriversEvent ev){
        Driver driver = ev.getCurrentDriver();
        if(driver != null){
            Driver oldDriver = this.driver;
            this.driver = driver;

            // Setup the avatar (if necessary)
            if(oldDriver == null || avatarApeBitmap == null || oldDriver.avatarId != driver.avatarId || oldDriver.avatarType != driver.avatarType) {
                // The loader fills the avatar view itself. The callback only keeps the bitmap so
                // onPause can recycle it.
                stingrayAssetManager.loadAvatarBitmapInBackground(driver.avatarId, driver.avatarType, StingrayAssetManager.AVATAR_SIZE.LARGE, false, avatar, new ApeAssetManager.ApeBitmapLoadedCallback() {
                    @Override
                    public void onSuccess(ApeBitmap apeBitmap) {
                        avatarApeBitmap = apeBitmap;
                    }
                });
            }
        }
    }

    @Subscribe public void onTurfsEvent(TurfsEvent ev){
        // Only PvP turfs need live state. The first turf in the city's map whose city, district
        // and position all match is kept. If none matches, or the city has no entry, the earlier
        // pvpTurfState stays.
        if(turfType.format == TurfType.Format.PVP){
            SparseArray<Turf> pvpTurfs = ev.getTurfs(turfType.cityId);
            if(pvpTurfs != null){
                for(int i = 0; i < pvpTurfs.size(); i++){
                    Turf pvpTurf = pvpTurfs.valueAt(i);
                    if(pvpTurf.cityId == turfType.cityId &&
                       pvpTurf.districtId == turfType.districtId &&
                       pvpTurf.positionId == turfType.positionId){
                        pvpTurfState = pvpTurf;
                        break;
                    }
                }
            }
        }
    }

    @Subscribe public void onUnlockedTurfsEvent(UnlockedTurfsEvent ev){
        if(ev.unlockedTurfs != null){
            // Only an existing entry for this turf replaces turfProgression, so an event without
            // it keeps the earlier value.
            if(ev.unlockedTurfs.get(turfTypeId) != null){
                turfProgression = ev.unlockedTurfs.get(turfTypeId);
            }
        }
    }

    @Subscribe @Override public void onComponentsEvent(ComponentsEvent ev) { super.onComponentsEvent(ev); }

    @Override @Subscribe public void onTutorialStateEvent(TutorialStateEvent ev) { super.onTutorialStateEvent(ev); }

    /**
     * The status text scales from 0 to 1 on both axes over 250 ms. The star sequence follows the
     * scaleX animation. When the stars end, the reward container bounce and the crate-hint slide
     * start together.
     */
    @Override protected void playEnterAnimation() {
        // Animation time
        AnimatorSet enterSet = new AnimatorSet();
        OvershootInterpolator starInterpolator = new OvershootInterpolator();

        ObjectAnimator windLabel = ObjectAnimator.ofFloat(resultStatus, "scaleX", 0, 1);
        ObjectAnimator playerNameLabel = ObjectAnimator.ofFloat(resultStatus, "scaleY", 0, 1);
        windLabel.setInterpolator(starInterpolator);
        playerNameLabel.setInterpolator(starInterpolator);
        windLabel.setDuration(250);
        playerNameLabel.setDuration(250);

        enterSet.play(windLabel);
        enterSet.play(playerNameLabel);

        // Star Animations
        AnimatorSet starEnterSet = new AnimatorSet();

        // Stars nest by count. For stars == 2, bronze plays, then silver after it, and gold is
        // never added. Each star shrinks from ten times its size to normal, and becomes visible
        // with a sound only when its own animation starts.
        if(raceResult.stars >= 1) {
            AnimatorSet bronze = new AnimatorSet();
            bronze.playTogether(
                    ObjectAnimator.ofFloat(bronzeStar, "scaleX", 10, 1),
                    ObjectAnimator.ofFloat(bronzeStar, "scaleY", 10, 1));
            bronze.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationStart(Animator animation) {
                    bus.post(new StartAudioOneShotEvent("Race_Reward_Star_Anim"));
                    bronzeStar.setVisibility(View.VISIBLE);
                }
            });
            starEnterSet.play(bronze);

            if (raceResult.stars >= 2) {
                AnimatorSet silver = new AnimatorSet();
                silver.playTogether(
                        ObjectAnimator.ofFloat(silverStar, "scaleX", 10, 1),
                        ObjectAnimator.ofFloat(silverStar, "scaleY", 10, 1));
                silver.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationStart(Animator animation) {
                        bus.post(new StartAudioOneShotEvent("Race_Reward_Star_Anim"));
                        silverStar.setVisibility(View.VISIBLE);
                    }
                });
                // Chained after bronze so the stars land one at a time rather than together.
                starEnterSet.play(silver).after(bronze);

                if (raceResult.stars >= 3) {
                    AnimatorSet gold = new AnimatorSet();
                    gold.playTogether(
                            ObjectAnimator.ofFloat(goldStar, "scaleX", 10, 1),
                            ObjectAnimator.ofFloat(goldStar, "scaleY", 10, 1));
                    gold.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationStart(Animator animation) {
                            bus.post(new StartAudioOneShotEvent("Race_Reward_Star_Anim"));
                            goldStar.setVisibility(View.VISIBLE);
                        }
                    });
                    starEnterSet.play(gold).after(silver);
                }
            }
        }

        enterSet.play(starEnterSet).after(windLabel);

        // Crate enter animation
        ObjectAnimator chooseCrateLabelEnter = ObjectAnimator.ofFloat(rewardContainer, "translationY", rewardContainer.getHeight(), 0);
        chooseCrateLabelEnter.setInterpolator(new BounceInterpolator());
        enterSet.play(chooseCrateLabelEnter).after(starEnterSet);

        // Crate hint enter animation
        int hintTransition = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        ObjectAnimator tapToShowCrateAnimation = ObjectAnimator.ofFloat(crateHint, "translationX", hintTransition, 0);
        tapToShowCrateAnimation.setInterpolator(starInterpolator);
        tapToShowCrateAnimation.setDuration(350);
        enterSet.play(tapToShowCrateAnimation).after(starEnterSet);

        enterSet.start();
    }

    @Override protected void hideTopAnimation() {
        super.hideTopAnimation();

        // Pushes the avatar off the left and the score container off the right by its width plus
        // 20, alongside the parent's hide animation.
        ObjectAnimator.ofFloat(avatar, "translationX", 0, -avatar.getWidth()).start();
        ObjectAnimator.ofFloat(scoreContainer, "translationX", 0, +scoreContainer.getWidth() + 20).start();
    }

    /**
     * Picks the two driver arguments of TurfRaced by outcome. PvP win gives the PvP owner and the
     * player. A non-PvP win gives the turf owner and the player when previousBestTime is 0,
     * otherwise the player twice. PvP loss gives the PvP owner twice. A non-PvP loss gives the
     * player twice if the progression is completed, otherwise the turf owner twice. The PvP paths
     * rely on an earlier TurfsEvent and the non-PvP loss path on an UnlockedTurfsEvent.
     */
    @Override protected void onFinishCollection(final NavigationEvent target) {
        boolean wonRace = raceResult.winRace;

        if(wonRace) {
            if(turfType.format == TurfType.Format.PVP){
                messageQueueManager.enqueueMessage(new TurfsFragment.TurfRaced(turfTypeId, pvpTurfState.owner, driver, wonRace));
            }
            else {
                if(raceResult.previousBestTime == 0){
                    messageQueueManager.enqueueMessage(new TurfsFragment.TurfRaced(turfTypeId, turfType.owner, driver, wonRace));
                } else {
                    messageQueueManager.enqueueMessage(new TurfsFragment.TurfRaced(turfTypeId, driver, driver, wonRace));
                }
            }
        }
        else {
            if(turfType.format == TurfType.Format.PVP){
                messageQueueManager.enqueueMessage(new TurfsFragment.TurfRaced(turfTypeId, pvpTurfState.owner, pvpTurfState.owner, wonRace));
            }
            else{
                if(turfProgression.isCompleted()){
                    messageQueueManager.enqueueMessage(new TurfsFragment.TurfRaced(turfTypeId, driver, driver, wonRace));
                }
                else{
                    messageQueueManager.enqueueMessage(new TurfsFragment.TurfRaced(turfTypeId, turfType.owner, turfType.owner, wonRace));
                }
            }
        }

        // Ensure we have a valid target.
        final NavigationEvent finalTarget;
        // A null target falls back to showing the turfs screen.
        if(target == null) {
            finalTarget = new DisplayTurfsEvent();
        }
        else{
            finalTarget = target;
        }

        // After a PvP win, navigation is posted from the wall-post dialog's dismiss or cancel
        // callback, and only while this fragment is still resumed. Every other outcome posts it
        // immediately.
        if(turfType.format == TurfType.Format.PVP && raceResult.winRace) {
            // Don't navigate until the wall post dialog is dismissed
            final RaceResultWallPostFragment wallPost = RaceResultWallPostFragment.newInstance(enemyDriver.userId);
            wallPost.setListener(new RaceResultWallPostFragment.RaceResultWallPostDialogFragmentDismissListener() {
                @Override public void onDismiss() {
                    if (isResumed()) {
                        bus.post(finalTarget);
                    }
                }

                @Override public void onCancel() {
                    // Cancelling is treated exactly like dismissing, so navigation follows either
                    // way.
                    onDismiss();
                }
            });
            wallPost.show(getFragmentManager(), RaceResultWallPostFragment.TAG);
        } else {
            // Allow the navigation to continue
            bus.post(finalTarget);
        }
    }

    private void generatePlayerCarBitmap(Car currentCar, CarType currentCarType){
        final CarBitmapConfig config = CarBitmapConfig.createForPlayer(currentCar,
                                                                       currentCarType,
                                                                       CarBitmapConfig.PlayerBitmapLocations.RACERESULT);
        config.dimension = (int) getResources().getDimension(R.dimen.race_result_bitmap_size);
        config.angle = 26.0f;
        config.distance = currentCarType.cameraDistance;
        // Camera height scales with the car type's camera distance as 22 × distance / 70. A
        // distance of 70 gives 22 and 140 gives 44, keeping the viewing angle the same for larger
        // cars.
        config.cameraHeight = 22.0f * (currentCarType.cameraDistance / 70.0f);
        config.enableDepthOfField = false;
        config.focusDistance = 2048.0f;
        config.blurDistance = 2050.0f;
        config.nearPlane = 32.0f;
        config.nearPlaneWidth = 10.0f;
        // With forceGenerate false, the loader decides whether to render anew.
        config.forceGenerate = false;
        
        stingrayAssetManager.loadCarBitmapInBackground(config,
                new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(playerCar){
                    @Override public ApeBitmap onLoaded(ApeBitmap bitmap) {
                        // The loaded image is passed through the parent's onLoaded and then
                        // mirrored. The original is recycled once the flipped result exists, so
                        // onSuccess receives the flipped bitmap.
                        final ApeBitmap flippedBitmap = StingrayAssetManager.flipBitmap(super.onLoaded(bitmap));

                        // Recycle bitmap
                        bitmap.recycle();

                        return flippedBitmap;
                    }

                    @Override public void onSuccess(ApeBitmap bitmap) {
                        super.onSuccess(bitmap);
                        // If the same bitmap is delivered again, it is kept as is. A different one
                        // replaces the stored bitmap, and the old one is recycled first so only
                        // one is held at a time.
                        if(playerCarBitmap != bitmap){
                            if(playerCarBitmap != null){
                                playerCarBitmap.recycle();
                            }
                            playerCarBitmap = bitmap;
                        }
                    }
                });
    }

}
