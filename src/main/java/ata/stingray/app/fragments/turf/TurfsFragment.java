/*
 * Shows one city's turf map: a shared GL map view with a turf overlay on top, camera gestures, and
 * the flows that unlock districts and cities. Data arrives as event-bus messages (turfs, unlocked
 * turfs, unlocked cities, pending districts and cities). Each one stores its part and calls
 * updateTurfs, which builds per-turf states and district states only once all three parts are
 * present. While the fragment is resumed, a handler runnable polls the server for turfs and the
 * poll response schedules the next poll. Queued race results are replayed one at a time as camera
 * scrolls and takeover animations, and can then start the boss-unlock or district-unlock sequence
 * in UnlockDistrict.
 */
package ata.stingray.app.fragments.turf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.media.SetAudioParameterEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.ApeLog;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.GameActivity;
import ata.stingray.app.fragments.common.BottomBarFragment;
import ata.stingray.core.AccountStore;
import ata.stingray.core.CarBitmapConfig;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayNPCDialogEvent;
import ata.stingray.core.events.client.DisplayNewCarsUnlockedDialog;
import ata.stingray.core.events.client.DistrictSelectedEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.PendingCityEvent;
import ata.stingray.core.events.client.PendingDistrictEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.TurfsEvent;
import ata.stingray.core.events.client.TurfsSoftPauseEvent;
import ata.stingray.core.events.client.TurfsSoftResumeEvent;
import ata.stingray.core.events.client.UnlockedCitiesEvent;
import ata.stingray.core.events.client.UnlockedTurfsEvent;
import ata.stingray.core.events.client.UpdateBottomBarEvent;
import ata.stingray.core.events.client.UpdateCurrentCityEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.dialog.EnableDialogsEvent;
import ata.stingray.core.events.client.navigation.DisplayCitySelectEvent;
import ata.stingray.core.events.client.navigation.DisplayPvpTurfEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfsEvent;
import ata.stingray.core.events.client.navigation.DistrictFocusedEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.client.transients.EnableTransientNotificationEvent;
import ata.stingray.core.events.server.PollTurfEvent;
import ata.stingray.core.events.server.turf.CollectTurfsEvent;
import ata.stingray.core.events.server.turf.RetrieveBonusEvent;
import ata.stingray.core.resources.AudioConstants;
import ata.stingray.core.resources.DistrictState;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.DriverShallow;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.TurfProgression;
import ata.stingray.core.resources.TurfState;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.City;
import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.services.MessageQueueManager;
import ata.stingray.core.tutorial.TutorialManager;
import ata.stingray.util.BaseNavigatableFragment;
import ata.stingray.util.Callback;
import ata.stingray.widget.BossAvatarView;
import ata.stingray.widget.map.MapCamera;
import ata.stingray.widget.map.MapConfig;
import ata.stingray.widget.map.MapView;
import ata.stingray.widget.map.TurfsView;

import butterknife.InjectView;
import butterknife.Views;

import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

/**
 * Also serves as the touch listener for both the map view and the turf overlay, so both feed the
 * same gesture state.
 */
public class TurfsFragment extends BaseNavigatableFragment implements View.OnTouchListener {
    public static final String TAG = TurfsFragment.class.getCanonicalName();
    public static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";
    public static final String ARG_SAVED_ID = "saved_id";
    public static final String ARG_CITY_ID = "arg_city_id";
    public static final String ARG_NEW_CITY = "arg_new_city";
    public static final float UNLOCK_SPEED_MULTIPLIER = 0.85f;
    public static final String STATE_PLAYED_NEW_CITY_UNLOCK = "state_played_new_city_unlock";

    /**
     * Stores the container id, city id, new-city flag and an optional parcelable in the arguments
     * bundle, so they survive the fragment being recreated; onCreate, onViewCreated and
     * onDisplayTurf read them back.
     */
    public static TurfsFragment newInstance(int viewContainerId, int cityId, boolean newCity, Parcelable nextEventOnFirstResume) {
        Bundle args = new Bundle();
        args.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
        args.putParcelable("arg_next_event_on_first_resume", nextEventOnFirstResume);
        args.putInt(ARG_CITY_ID, cityId);
        args.putBoolean(ARG_NEW_CITY, newCity);
        TurfsFragment fragment = new TurfsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Inject
    AccountStore accountStore;

    @Inject
    ConfigManager configManager;

    @Inject
    CallbackCreator cbCreator;

    @Inject
    DateManager dateManager;

    @Inject
    StingrayClient stingrayClient;

    @Inject
    StingrayTechTree techTree;

    /**
     * Injected rather than inflated, so the same map view can outlive this fragment. It is moved
     * into mapWrapper in onViewCreated and taken out again in onDestroyView.
     */
    @Inject
    MapView mapView;

    @Inject
    StingrayAssetManager stingrayAssetManager;

    @Inject
    TutorialManager tutorialManager;

    @Inject
    MessageQueueManager messageQueueManager;

    @InjectView(R.id.dashboard_refresh_btn)
    ImageButton refreshTurfButton;

    @InjectView(R.id.dashboard_collect_btn)
    ImageButton collectTurfsButton;

    @InjectView(R.id.dashboard_cities_btn)
    ImageButton citiesButton;

    @InjectView(R.id.gl_map_wrapper)
    FrameLayout mapWrapper;

    @InjectView(R.id.turf_view)
    TurfsView turfsView;

    @InjectView(R.id.turf_city_boss)
    BossAvatarView bossAvatarView;

    @InjectView(R.id.turf_unlock_view)
    ImageView unlockView;

    protected MapCamera camera;
    protected GestureDetector gestureDetector;
    protected ScaleGestureDetector scaleDetector;
    protected boolean newCity;
    protected boolean playedNewCityUnlock;
    /**
     * Helper objects that share this fragment's fields; they are created with the fragment, so
     * their state, such as pending districts, persists across view recreation.
     */
    protected UnlockDistrict unlockDistrict = new UnlockDistrict();
    protected CityBoss cityBoss = new CityBoss();
    protected UnlockCity unlockCity = new UnlockCity();
    /**
     * Stays null if the city's map config asset cannot be loaded in onCreate; onTouch skips
     * district hit tests in that case.
     */
    MapConfig mapConfig = null;
    Driver driver;
    int cityId;
    /**
     * Restored from saved state, or -1 on a fresh start; nothing else in this class reads it.
     */
    int currentId;
    City city;
    private GameActivity activity;
    /**
     * Runs polling, fling steps, delayed dialogs and animation callbacks. It is also handed to the
     * camera and map renderer, so removeCallbacks on it can cancel pending work.
     */
    private Handler handler = new Handler();
    /**
     * Poll delay in seconds. It starts at 5, is replaced by the server's poll rate after a good or
     * network-failed poll, and doubles after any other error.
     */
    private int turfPollInterval = 5;
    /**
     * One poll step, separate from the updateTurfs() method. It requests this city's turfs with a
     * callback that posts PollTurfEvent, and onPollTurfEvent schedules the next step, so the chain
     * runs until onPause or an unlock removes it.
     */
    private Runnable updateTurfs = new Runnable() {
        @Override
        public void run() {
            stingrayClient.getTurfs(
                    cityId,
                    cbCreator.forEvent(PollTurfEvent.class));
            // onResume hides the overlay, so it first appears on this first poll, after the camera
            // change refreshes its layout.
            turfsView.setVisibility(View.VISIBLE);
            turfsView.onCameraChange();
        }
    };
    private Runnable handleFling = new Runnable() {
        @Override
        public void run() {
            // Each tick halves both strengths and scrolls by strength times 0.033 s, which is one
            // frame at roughly 30 fps. For example, a strength of 8000 scrolls 132, then 66, then
            // 33, and stops once both strength magnitudes are at or below 1000. A hard camera constraint
            // also ends the fling early.
            flingStrengthX /= 2;
            flingStrengthY /= 2;
            camera.scroll(flingStrengthX * 0.033f, flingStrengthY * 0.033f); //roughly 30 fps
            if ((Math.abs(flingStrengthX) > 1000 || Math.abs(flingStrengthY) > 1000) && !camera.isHardConstrained()) {
                handler.postDelayed(handleFling, 33);
            } else {
                isFlinging = false;
                camera.setScrolling(false);
            }
        }
    };
    /**
     * Gesture state shared by onTouch, GestureListener and ScaleListener. isScrolling makes an
     * ACTION_UP count as a drag rather than a tap, isFlinging lets a new scroll or scale cancel
     * handleFling, and isScaling keeps the gesture detector from scrolling during a pinch.
     */
    private boolean isScrolling = false;
    private boolean isFlinging = false;
    private boolean isScaling = false;
    private float flingStrengthX;
    private float flingStrengthY;
    /**
     * District id to (position id to server Turf). The boss district is left out and the map is
     * rebuilt whole by onTurfsUpdate.
     */
    private SparseArray<SparseArray<Turf>> turfs;
    /**
     * Turf type id to the player's progression; a missing entry means the turf type is locked.
     */
    private SparseArray<TurfProgression> unlockedTurfs;
    /**
     * City id to the list of unlocked district ids; a missing entry means the city is locked.
     */
    private SparseArray<List<Integer>> unlockedCities;
    /**
     * Turf type id to the state computed in updateTurfs. getNextTurfPositionForDistrict and
     * onDisplayTurf read it, so they need updateTurfs to have run first.
     */
    private SparseArray<TurfState> turfStates = new SparseArray<TurfState>();

    @Subscribe
    public void onPollTurfEvent(PollTurfEvent ev) {
        // Backs off only on non-network errors, for example 5 s, then 10, then 20; a success or a
        // network error resets to the configured rate.
        if (ev.error != null && !ev.error.isNetworkError()) {
            turfPollInterval *= 2;
        } else {
            turfPollInterval = configManager.getServerConfig().turfPollRate;
        }
        // Rescheduling happens only here, so a poll whose response never arrives ends the polling
        // chain.
        handler.postDelayed(updateTurfs, turfPollInterval * 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());

        // The city comes from the arguments, so the fragment always shows the city it was created
        // for, including after recreation.
        cityId = getArguments().getInt(ARG_CITY_ID);
        ApeLog.setInt("CurrentCityId", cityId);
        city = techTree.getCity(cityId);
        // A missing map asset is logged to Crashlytics together with the city details instead of
        // being thrown, so the fragment carries on with a null mapConfig.
        try {
            mapConfig = stingrayAssetManager
                    .getJsonObject(city.mapConfig, MapConfig.class);
        } catch (AssetNotFoundException e) {
            Crashlytics.setInt("TurfsFragment: CityId", cityId);
            Crashlytics.setBool("TurfsFragment: CityNull", city == null);
            Crashlytics.setBool("TurfsFragment: CityMapConfigNull", city.mapConfig == null);
            Crashlytics.setString("TurfsFragment: CityMapConfigName", city.mapConfig);
            Crashlytics.logException(e);
        }

        // The camera is created here instead of in onCreateView, so it lives as long as the
        // fragment and keeps its position across view recreation.
        camera = new MapCamera();
        camera.setMap(mapConfig);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Cast to GameActivity because the new-city flows call its onLoad and onLoaded; attaching
        // to any other activity fails here.
        this.activity = (GameActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_turfs, container, false);

        // Fills the @InjectView fields through the generated view injector; every later use of
        // those widgets depends on this call.
        Views.inject(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The id comes back from the saved bundle under ARG_SAVED_ID, which onSaveInstanceState
        // does not write, so the value read depends on other code; a fresh start uses -1.
        if (savedInstanceState != null) {
            currentId = savedInstanceState.getInt(ARG_SAVED_ID);
        } else {
            currentId = -1;
        }

        refreshTurfButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshTurfs();
            }
        });
        collectTurfsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                collectResource();
            }
        });
        citiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list of unlocked cities always includes the current one, so the selector
                // opens only when at least two are unlocked. This handler assumes
                // UnlockedCitiesEvent has already set unlockedCities.
                if (unlockedCities.size() > 1) {
                    bus.post(new DisplayCitySelectEvent());
                } else {
                    bus.post(new DisplayTransientNotification(
                            R.drawable.news_alert_icon,
                            "You haven't unlocked any other city yet."));
                }
            }
        });

        // The shared map view is rewired to this fragment's bus, config and camera, and its
        // touches go to onTouch.
        mapView.setApeAssetManager(stingrayAssetManager);
        mapView.setBus(bus);
        mapView.setMapConfig(mapConfig);
        mapView.setCamera(camera);
        mapView.setOnTouchListener(this);

        newCity = getArguments().getBoolean(ARG_NEW_CITY);
        // Restoring the flag keeps a recreated fragment from playing the new-city banner a second
        // time.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PLAYED_NEW_CITY_UNLOCK)) {
            playedNewCityUnlock = savedInstanceState.getBoolean(STATE_PLAYED_NEW_CITY_UNLOCK);
        }

        mapView.setOnMapLoadedCallback(new Runnable() {
            @Override
            public void run() {
                // The load callback re-posts to the fragment's handler so the banner animation and
                // bus posts run on that handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On the first load of a newly unlocked city, the banner is played and
                        // activity.onLoaded is called; every other load instead posts a loading
                        // event with value 1.
                        if (newCity && !playedNewCityUnlock) {
                            activity.onLoaded();
                            unlockCity.playNewCityUnlocked();
                            playedNewCityUnlock = true;
                        } else {
                            bus.post(new DisplayLoadingEvent(1));
                        }
                    }
                });
            }
        });

        // The overlay gets the same bus, config, map view and camera as the map, so its turf
        // markers line up with the rendered districts.
        turfsView.setStingrayAssetManager(stingrayAssetManager);
        turfsView.setBus(bus);
        turfsView.setAccountStore(accountStore);
        turfsView.setMapConfig(mapConfig);
        turfsView.initializeDistrictLabels(city.districts);
        turfsView.setDateManager(dateManager);
        turfsView.setCbCreator(cbCreator);
        turfsView.setStingrayClient(stingrayClient);
        turfsView.setMapView(mapView);
        turfsView.setMapCamera(camera);
        turfsView.setOnTouchListener(this);

        // Android will not add a view that already has a parent, and the injected map view may
        // still be attached to an earlier fragment's wrapper.
        if (mapView.getParent() != null) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
        mapWrapper.addView(mapView);
        // Registering the overlay lets camera moves drive its marker layout; onDestroyView removes
        // it again.
        camera.registerListener(turfsView);

        camera.setHandler(handler);
    }

    /**
     * Renders a non-PvP turf's opponent car once in the background, flipped to face the other way,
     * and records that it was done; onPause persists that record. PvP turf types and
     * already-recorded ones are skipped.
     */
    private void preGenerateTurfOpponentCarBitmap(TurfType turfType) {
        final int turfTypeId = turfType.id;
        if (turfType.format != TurfType.Format.PVP) {
            if (configManager.getOpponentBitmapGenerated(turfTypeId) == false) {
                CarType enemyCarType = techTree.getCarType(turfType.carUsed.id);
                CarBitmapConfig config = CarBitmapConfig.createForOtherPlayer(enemyCarType, "raceprep",
                        turfType.carUsed, turfType.owner.id, turfType.version);
                config.dimension = (int) getResources().getDimension(R.dimen.race_prep_car_bitmap_size);
                config.angle = 26f;
                config.distance = enemyCarType.cameraDistance;
                // Camera height grows with camera distance: a distance of 70 gives 22, and 140
                // gives 44.
                config.cameraHeight = 22f * (enemyCarType.cameraDistance / 70f);
                config.enableDepthOfField = false;
                config.focusDistance = 2048f;
                config.blurDistance = 2050f;
                config.nearPlane = 32f;
                config.nearPlaneWidth = 10f;
                config.forceGenerate = false;

                // Flip the car to face the other way
                stingrayAssetManager.loadCarBitmapInBackground(config, new ApeAssetManager.ApeBitmapLoadedCallback() {
                    @Override
                    public ApeBitmap onLoaded(ApeBitmap apeBitmap) {
                        // onLoaded flips the bitmap before onSuccess receives it.
                        return StingrayAssetManager.flipBitmap(apeBitmap);
                    }

                    @Override
                    public void onSuccess(ApeBitmap apeBitmap) {
                        // Only the side effect of generating the bitmap is needed here, so the
                        // returned bitmap is recycled right away and the turf type is marked as
                        // generated.
                        apeBitmap.recycle();
                        configManager.setOpponentBitmapGenerated(turfTypeId);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onViewCreated can tell, after recreation, that the new-city banner has already
        // played.
        outState.putBoolean(STATE_PLAYED_NEW_CITY_UNLOCK, playedNewCityUnlock);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the overlay and the shared map view from this fragment's camera and wrapper, so
        // the reused map view can be added to a new parent later.
        turfsView.setMapView(null);
        turfsView.setMapCamera(null);
        camera.removeListener(turfsView);
        mapWrapper.removeView(mapView);
    }

    @Override
    public void onResume() {
        // The map and overlay resume before super.onResume, which may hook up bus delivery, so
        // both views are live before events reach them.
        mapView.onResume();
        turfsView.onResume();

        super.onResume();

        bus.post(new UpdateCurrentCityEvent(cityId));

        // The overlay stays hidden until the first poll runs 100 ms later and makes it visible,
        // which also starts the polling chain.
        turfsView.setVisibility(View.INVISIBLE);
        handler.postDelayed(updateTurfs, 100);

        bus.post(new UpdateBottomBarEvent(BottomBarFragment.Location.MAP));
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.SHOW));
        bus.post(new UpdateStatusBarTitleEvent(city.name));

        bus.post(new SetAudioParameterEvent.ByName("Music",
                AudioConstants.MASTER_MUSIC_PARAM,
                AudioConstants.MASTER_MUSIC_PARAM_NORMAL));

        // display() does nothing unless the boss district is unlocked, the boss still has health
        // and the avatar is GONE.
        cityBoss.display();

        // Plays any race results that were queued while the fragment was not resumed; after this,
        // new entries arrive through onTurfRacedQueueChanged.
        playTurfTakeovers();

        // Asks the queue manager to post TurfRacedQueueChangedEvent when TurfRaced entries change,
        // until onPause removes the mapping.
        messageQueueManager.setNotificationType(TurfRaced.class, TurfRacedQueueChangedEvent.class);
    }

    @Override
    public boolean onInterceptBackButtonPressed() {
        // Back first closes child screens such as the city selector, then zooms out of a selected
        // district; returning false passes the press on to the caller.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        if (camera.isZoomedIn() && camera.canZoom()) {
            mapView.setSelectedDistrict(-1);
            turfsView.setSelectedDistrict(-1);
            bus.post(new StartAudioOneShotEvent("Turf_Map_Zoom_Out_Anim"));
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        turfsView.onPause();

        // Stops any district unlock in progress, which resets the ready flag, unlocks zoom and
        // clears pending districts in the account store.
        unlockDistrict.cleanUp();

        // Ends the polling chain. A poll response that arrives later will still post a new step
        // through onPollTurfEvent.
        handler.removeCallbacks(updateTurfs);

        bus.post(new RestoreStatusBarStateEvent());

        messageQueueManager.removeNotificationType(TurfRaced.class);
        // Writes the set of generated opponent bitmaps so preGenerateTurfOpponentCarBitmap can
        // skip them in later sessions.
        configManager.saveOpponentBitmapGeneratedToDisk();

        // Re-enables dialogs and notifications in case a new-city unlock turned them off and did
        // not reach finishNewCityUnlockBanner.
        bus.post(new EnableDialogsEvent(true));
        bus.post(new EnableTransientNotificationEvent(true));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches this fragment as the touch listener of the shared map view once the fragment is
        // no longer visible.
        mapView.setOnTouchListener(null);
    }

    @Subscribe
    public void onTurfRacedQueueChanged(TurfRacedQueueChangedEvent e) {
        // Re-runs the replay, which takes everything now in the queue.
        playTurfTakeovers();
    }

    /**
     * Returns the position of the first non-PvP turf, in district list order, that the player does
     * not own, or -1 when all are owned. For example, with turfs at positions 0, 1 and 2 where
     * only 0 is owned, the result is 1.
     */
    private int getNextTurfPositionForDistrict(int districtId) {
        int nextPosition = -1;
        city = techTree.getCity(cityId);
        City.District district = city.districts.get(districtId);

        for (int turfTypeId : district.turfs) {
            TurfType turfType = techTree.getTurf(turfTypeId);

            if (turfType.format != TurfType.Format.PVP) {
                // Assumes updateTurfs has already put a state for every non-PvP turf of this
                // district into turfStates.
                TurfState turfState = turfStates.get(turfType.id);
                if (turfState.status != Turf.Status.OWN) {
                    nextPosition = turfType.positionId;
                    break;
                }
            }
        }
        return nextPosition;
    }

    /**
     * Used after a district is selected or after a replay, so the camera centres on the next turf
     * to race. No district (-1) or the boss district means no zoom.
     */
    private void zoomToNextTurf() {
        int districtId = mapView.getMapRenderer().getSelectedDistrict();
        if (districtId >= 0 && districtId != city.bossDistrictId) {
            int nextTurf = getNextTurfPositionForDistrict(districtId);
            if (nextTurf >= 0) {
                turfsView.zoomToTurf(nextTurf);
            }
        }
    }

    /**
     * Takes every queued race result at once, stamps each non-boss takeover onto the overlay in
     * its pre-animation state, selects the district of the last entry, and then replays the
     * entries in order. An empty queue selects -1, which zooms out. After the replay, a boss race
     * can unlock the city boss or prompt the district unlock.
     */
    private void playTurfTakeovers() {
        Object[] data = messageQueueManager.processQueue(TurfRaced.class).toArray();
        TurfRaced bossRaced = null;
        int pollutedDistrict = -1;
        for (int i = 0; i < data.length; i++) {
            TurfRaced turfRaced = (TurfRaced) data[i];
            TurfType turf = techTree.getTurf(turfRaced.turfTypeId);
            // Overwritten on each entry, so the district that ends up selected belongs to the last
            // queued result.
            pollutedDistrict = turf.districtId;

            // Only the first boss race in the queue is kept for the unlock checks.
            if (bossRaced == null && turf.format == TurfType.Format.PVE_BOSS) {
                bossRaced = turfRaced;
            }
            // Boss-district turfs and races where the owner reference stays the same get no
            // takeover image.
            if (turf.districtId != city.bossDistrictId && turfRaced.oldOwner != turfRaced.newOwner) {
                turfsView.setImageForTakeover(turfRaced.turfTypeId, turfRaced.oldOwner, turfRaced.newOwner);
            }
        }

        final TurfRaced finalBossRaced = bossRaced;
        // Selecting the district also calls zoomToNextTurf, and onDistrictSelected ignores locked
        // or unknown district ids.
        onDistrictSelected(new DistrictSelectedEvent(pollutedDistrict, 0, 0));
        playTurfTakeoversStartingAt(data, 0, new Runnable() {

            @Override
            public void run() {
                // The unlock checks run only when a boss race was in this batch; unlockDistrict
                // keeps that race, and start() later plays it.
                if (finalBossRaced != null) {

                    unlockDistrict.bossRaced = finalBossRaced;
                    // The boss path wins when the boss district is the only pending one; it adds
                    // that district to unlockedCities in memory and then shows the boss avatar.
                    if (unlockDistrict.isCityBossReady()) {
                        unlockDistrict.unlockCityBoss();
                        cityBoss.display();

                        if (cityId != 3) {
                            bus.post(new DisplayNPCDialogEvent(
                                    getString(R.string.city_boss_unlocked_title),
                                    getString(R.string.city_boss_unlocked_message),
                                    getString(R.string.city_boss_unlocked_action)));
                        }
                    } else if (unlockDistrict.isReady()) {
                        // Clearing ready blocks a second prompt until cleanUp resets it. The 200
                        // ms delay and the isAdded check keep the dialog from being posted for a
                        // fragment that has been removed.
                        unlockDistrict.ready = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (TurfsFragment.this.isAdded()) {
                                    bus.post(new DisplayNPCDialogEvent.Builder(getString(R.string.district_unlocked_title),
                                            getString(R.string.district_unlocked_message),
                                            getString(R.string.district_unlocked_action))
                                            .action(new Runnable() {
                                                public void run() {
                                                    unlockDistrict.start();
                                                }
                                            })
                                            .build());
                                }
                            }
                        }, 200);
                    }
                }

                zoomToNextTurf();
            }
        });
    }

    /**
     * Recursive replay: each step sets a camera callback, scrolls to the turf, and moves to
     * start+1 once the takeover animation reports success. With three entries, steps 0, 1 and 2
     * run and then start 3 posts finished. A step with no takeover continues straight away inside
     * the camera callback.
     */
    private void playTurfTakeoversStartingAt(final Object[] data, final int start, final Runnable finished) {
        if (start < data.length) {
            final TurfRaced turfRaced = (TurfRaced) data[start];
            final TurfType turfType = techTree.getTurf(turfRaced.turfTypeId);

            // The next step is armed before the scroll starts, so it runs once the camera has
            // settled on the turf.
            camera.setFinishedConstraintsRunnable(new Runnable() {
                @Override
                public void run() {
                    if (turfType.districtId != city.bossDistrictId && turfRaced.oldOwner != turfRaced.newOwner) {
                        turfsView.playTakeoverAnimation(turfRaced.turfTypeId, turfRaced.oldOwner, turfRaced.newOwner, new Callback() {
                            @Override
                            public void success() {
                                playTurfTakeoversStartingAt(data, start + 1, finished);
                            }
                        });
                    } else {
                        playTurfTakeoversStartingAt(data, start + 1, finished);
                    }
                }
            });
            // scroll to the turf
            if (!cityBoss.contains(turfRaced.turfTypeId)) {
                // Turf positions are found by district and position index in the map config; boss
                // turfs are not scrolled to.
                float[] position = mapConfig.districts[turfType.districtId].turfPositions[turfType.positionId];
                camera.smoothScrollToMapCoords(position[0], position[1]);
            }
        } else {
            // Posting instead of calling directly makes the finish run on a later handler turn in
            // every case, including an empty queue.
            handler.post(finished);
        }
    }

    public void refreshTurfs() {
    }

    /**
     * The response comes back as CollectTurfsEvent and is handled by onCollect.
     */
    public void collectResource() {
        stingrayClient.collectCity(cityId, cbCreator.forEvent(CollectTurfsEvent.class));
    }

    @Subscribe
    public void onCollect(CollectTurfsEvent collectTurfsEvent) {
        // Errors show nothing. Cash and premium amounts each get their own notification when
        // positive.
        if (collectTurfsEvent.error == null) {
            boolean collectedSomething = false;
            if (collectTurfsEvent.collectResult.cash > 0) {
                bus.post(new DisplayTransientNotification(
                        R.drawable.stingray_cash_icon_medium,
                        "%s cash collected!",
                        "$" + collectTurfsEvent.collectResult.cash
                ));
                collectedSomething = true;
            }
            if (collectTurfsEvent.collectResult.premium > 0) {
                bus.post(new DisplayTransientNotification(
                        R.drawable.stingray_premium_icon_medium,
                        "%s REV $ collected!",
                        Long.toString(collectTurfsEvent.collectResult.premium)
                ));
                collectedSomething = true;
            }

            // Reached only when neither amount was positive, for example cash 0 and premium 0.
            if (!collectedSomething) {
                bus.post(new DisplayTransientNotification(
                        R.drawable.stingray_cash_icon_medium,
                        "No rewards to collect at this time."
                ));
            }
        }
    }

    @Subscribe
    public void onRetrieveTurfBonus(RetrieveBonusEvent ev) {
        // Same notifications as onCollect, but with no message when both bonuses are zero.
        if (ev.bonusCash > 0) {
            bus.post(new DisplayTransientNotification(
                    R.drawable.stingray_cash_icon_medium,
                    "%s cash collected!",
                    "$" + ev.bonusCash
            ));
        }
        if (ev.bonusPremium > 0) {
            bus.post(new DisplayTransientNotification(
                    R.drawable.stingray_premium_icon_medium,
                    "%s REV $ collected!",
                    Long.toString(ev.bonusPremium)
            ));
        }
    }

    @Subscribe
    public void onDriverEvent(DriversEvent event) {
        Driver driver = event.getCurrentDriver();
        // A current driver of null leaves the last known driver in place, which onDisplayPvpTurf
        // uses for its ownership check.
        if (driver != null) {
            this.driver = driver;
        }
    }

    @Subscribe
    public void onDisplayCitySelect(DisplayCitySelectEvent ev) {
        // Looking up the tag stops repeated events from stacking selectors. Adding to the child
        // back stack lets onInterceptBackButtonPressed close it.
        if (getChildFragmentManager().findFragmentByTag(CitySelectFragment.TAG) == null) {
            getChildFragmentManager().beginTransaction().add(
                    R.id.turfs_child_container,
                    new CitySelectFragment(),
                    CitySelectFragment.TAG
            ).addToBackStack(null).commit();
        }
    }

    @Subscribe
    public void onDistrictFocused(final DistrictFocusedEvent ev) {
        // Deselects first, so the camera zooms out. The focus call at 300 ms and the follow-up
        // event at 500 ms then run after that.
        bus.post(new DistrictSelectedEvent(-1, 0, 0));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.setFocusDistrict(ev.districtId);
            }
        }, 300);

        if (ev.nextEvent != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bus.post(ev.nextEvent);
                }
            }, 500);
        }
    }

    @Subscribe
    public void onDistrictSelected(DistrictSelectedEvent event) {
        if (camera.canZoom()) {
            // A district is selected only when it is not -1, is unlocked and has an entry in the
            // map config. Any other non-negative id is ignored, and nothing happens at all while
            // the camera cannot zoom.
            if (event.district != -1 && !isDistrictLocked(cityId, event.district)
                    && event.district < mapConfig.districts.length) {
                mapView.setSelectedDistrict(event.district);
                turfsView.setSelectedDistrict(event.district);
                zoomToNextTurf();
                bus.post(new StartAudioOneShotEvent("Turf_Map_Zoom_In_Anim"));
                Log.i("DISTCOLL", "detected collision with district " + event.district);
            } else if (event.district == -1) {
                mapView.setSelectedDistrict(-1);
                turfsView.setSelectedDistrict(-1);
                bus.post(new StartAudioOneShotEvent("Turf_Map_Zoom_Out_Anim"));
            }
        }
    }

    @Subscribe
    public void onCitiesEvent(UnlockedCitiesEvent ev) {
        // Stored before the lock check, so a failing event still replaces the previous map.
        unlockedCities = ev.unlockedCities;

        // This fragment never shows a city that is not in the unlocked set; that case throws,
        // which makes a bad navigation fail loudly.
        if (ev.unlockedCities.get(cityId) == null) {
            throw new IllegalStateException("Unable to load a locked city");
        } else {
            turfsView.updateDistrictStatus(ev.unlockedCities.get(cityId));
        }

        // May be the last of the three data sets that updateTurfs is waiting for; the boss avatar
        // data is then refreshed with the current unlocked turfs.
        updateTurfs();
        cityBoss.setUnlockedTurfs(unlockedTurfs);
    }

    @Subscribe
    public void onPendingDistrictsEvent(PendingDistrictEvent ev) {
        // New districts join the queue, and hiddenDistricts is a snapshot of the districts locked
        // now. It is null if unlockedCities has not yet arrived, which makes isReady false.
        unlockDistrict.pendingDistricts.addAll(ev.newDistricts);
        unlockDistrict.hiddenDistricts = getLockedDistricts(cityId);
    }

    @Subscribe
    public void onPendingCitiesEvent(final PendingCityEvent ev) {
        // -1 means there is no pending city. Otherwise the pending city is cleared at once, so a
        // repeat event does not show the dialog again, and the unlock runs when the dialog action
        // is chosen.
        if (ev.cityId != -1) {
            accountStore.clearPendingCity();

            bus.post(new DisplayNPCDialogEvent.Builder("Unlock new city",
                    "You unlocked a new city!",
                    "Go"
            ).action(new Runnable() {
                @Override
                public void run() {
                    unlockCity.unlockNewCity(ev.cityId);
                }
            }).build());
        }
    }

    @Subscribe
    public void onTurfsUpdate(TurfsEvent event) {
        // Rebuilds the turf map only when the event has at least one turf for this city; otherwise
        // the previous map is kept.
        if (event.hasArea(cityId) && event.getTurfs(cityId).size() > 0) {
            SparseArray<Turf> eventTurfs = event.getTurfs(cityId);
            turfs = new SparseArray<SparseArray<Turf>>();
            for (int i = 0; i < eventTurfs.size(); i++) {
                // Entries whose key in the event array equals the boss district id are skipped;
                // the rest are grouped by their own district and position ids.
                if (eventTurfs.keyAt(i) != city.bossDistrictId) {
                    Turf turf = eventTurfs.valueAt(i);
                    if (turfs.get(turf.districtId) == null) {
                        turfs.put(turf.districtId, new SparseArray<Turf>());
                    }

                    turfs.get(turf.districtId).put(turf.positionId, turf);
                }
            }

            updateTurfs();
        }

        // If no turfs for this city have arrived yet, an empty map lets updateTurfs run with every
        // PvP turf treated as not conquered.
        if (turfs == null) {
            turfs = new SparseArray<SparseArray<Turf>>();
            updateTurfs();
        }
    }

    @Subscribe
    public void onUnlockedTurfs(final UnlockedTurfsEvent ev) {
        // Null payloads are ignored; otherwise the progressions replace the old map and feed both
        // the turf states and the boss avatar.
        if (ev.unlockedTurfs != null) {
            unlockedTurfs = ev.unlockedTurfs;

            updateTurfs();
            cityBoss.setUnlockedTurfs(unlockedTurfs);
        }
    }

    @Subscribe
    public void onDisplayPvpTurf(DisplayPvpTurfEvent ev) {
        boolean found = false;
        // Searches every district for the server turf with the event's id and opens the first
        // match; an unknown id does nothing.
        for (int k = 0; k < turfs.size(); ++k) {
            for (int l = 0; l < turfs.valueAt(k).size(); ++l) {
                Turf turf = turfs.valueAt(k).valueAt(l);
                if (turf.id == ev.turfId) {
                    int cityId = turf.cityId;
                    int districtId = turf.districtId;
                    int positionId = turf.positionId;

                    TurfType turfType = techTree.getTurfByPosition(cityId, districtId, positionId);
                    int turfTypeId = turfType.id;
                    // If the current driver owns the turf, the display event is sent as owned,
                    // which opens TurfOwnedFragment instead of race prep.
                    boolean canTakeover = turf.owner.userId != driver.userId;

                    onDisplayTurf(new DisplayTurfEvent(
                            turfTypeId,
                            true,
                            !canTakeover
                    ));
                    found = true;
                    break;
                }
            }

            if (found) {
                break;
            }
        }
    }

    @Subscribe
    public void onDisplayTurf(DisplayTurfEvent ev) {
        // Non-boss turfs are checked for locks through their computed state; a locked turf shows a
        // dialog and opens nothing.
        if (!cityBoss.contains(ev.turfTypeId)) {
            TurfState turf = turfStates.get(ev.turfTypeId);
            if (isTurfLocked(turf.cityId, turf.districtId, turf.id)) {
                bus.post(new DisplayNPCDialogEvent(
                        getString(R.string.turf_locked_title),
                        getString(R.string.turf_locked_message),
                        getString(R.string.turf_locked_action)
                ));
                return;
            }
        }

        bus.post(new StartAudioOneShotEvent("Turf_Map_Turf_Click"));

        // A race prep screen that is already present blocks any new screen, so taps during the
        // transition do not stack fragments.
        if (getFragmentManager().findFragmentByTag(RacePrepFragment.TAG) == null) {
            bus.post(new DisplayLoadingEvent(0));
            int viewContainerId = getArguments().getInt(ARG_VIEW_CONTAINER_ID);

            // Only PvP turfs the player owns open the owned-turf screen; everything else opens
            // race prep with the turf type id.
            if (ev.isPvp && ev.owned) {
                TurfOwnedFragment fragment = TurfOwnedFragment.newInstance(viewContainerId, ev.turfTypeId);

                getFragmentManager().beginTransaction().add(
                        viewContainerId,
                        fragment,
                        TurfOwnedFragment.TAG
                ).addToBackStack(null).commit();
            } else {
                RacePrepFragment fragment = RacePrepFragment.newInstance(viewContainerId, ev.turfTypeId);

                getFragmentManager().beginTransaction().add(
                        viewContainerId,
                        fragment,
                        RacePrepFragment.TAG
                ).addToBackStack(null).commit();
            }
        }
    }

    @Subscribe
    public void onDisplayCityBossEvent(DisplayCityBossEvent ev) {
        cityBoss.display();
    }

    @Subscribe
    public void onTurfsSoftPauseEvent(TurfsSoftPauseEvent ev) {
        mapView.softPause();
    }

    @Subscribe
    public void onTurfsSoftResumeEvent(TurfsSoftResumeEvent ev) {
        mapView.softResume();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean returnVal = true;
        // An ACTION_UP that ended no drag counts as a tap. It is turned into a map point for a
        // district hit test and skips the gesture detectors.
        if (event.getAction() == MotionEvent.ACTION_UP && !isScrolling && mapConfig != null) {
            //if it was a tap and not a drag, then get the map coordinates and handle district collisions
            float[] vec = mapView.getViewVectorForPixel(event.getX(), event.getY());
            float[] pos = camera.getEyePosition();

            //finds the intersection of the eye ray and xz plane
            float t = -pos[1] / vec[1];
            // Worked example: with the eye at height 100 and a ray y-component of -0.5, t is 200,
            // so the hit point is the eye's x and z plus 200 times the ray's x and z.
            float[] planePos = new float[]{
                    pos[0] + vec[0] * t,
                    pos[2] + vec[2] * t
            };

            mapView.handleCollisionWithDistrict(getActivity(), event.getX(), event.getY(), planePos[0], planePos[1]);
            // Returning false reports the tap as not consumed.
            returnVal = false;
        } else {
            // Pinch zoom is only detected while zoomed in. Scroll and fling detection is skipped
            // during a pinch so two fingers do not also pan.
            if (camera.isZoomedIn()) {
                scaleDetector.onTouchEvent(event);
            }
            if (!isScaling) {
                gestureDetector.onTouchEvent(event);
            }
            // By now the gesture detector has already handled this ACTION_UP, so a fling it
            // detected has set isFlinging, and the camera stays in scrolling mode until
            // handleFling finishes.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isScrolling) {
                    camera.setScrolling(isFlinging);
                    isScrolling = false;

                    turfsView.onScrollStopped();
                }
            }
        }

        return returnVal;
    }

    private void updateTurfs() {
        // Runs only once unlocked turfs, unlocked cities and server turfs are all present, and
        // calls before that do nothing. It rebuilds every non-boss turf state and district state
        // and pushes them to the overlay and camera.
        if (unlockedTurfs != null && unlockedCities != null && turfs != null) {

            city = techTree.getCity(cityId);

            // listTurfs holds every state for the camera; shownTurfs and hiddenTurfs split them by
            // district lock for the overlay.
            List<TurfState> listTurfs = new LinkedList<TurfState>();
            List<TurfState> shownTurfs = new LinkedList<TurfState>();
            List<TurfState> hiddenTurfs = new LinkedList<TurfState>();

            ApeLog.log(TAG + " Number of city districts: " + city.districts.size());
            ApeLog.log(TAG + " City Boss: " + city.bossDistrictId);

            for (Map.Entry<Integer, City.District> entry : city.districts.entrySet()) {
                City.District district = entry.getValue();

                if (district.id != city.bossDistrictId) {
                    ApeLog.log(TAG + " Add district id: " + district.id);

                    SparseArray<Boolean> turfsUnlocked = new SparseArray<Boolean>();
                    SparseArray<Boolean> turfsConquered = new SparseArray<Boolean>();
                    for (int k : district.turfs) {
                        TurfProgression progression = unlockedTurfs.get(k);
                        TurfType turfType = techTree.getTurf(k);

                        // Keyed by position id: true when the player has any progression for the
                        // turf type.
                        turfsUnlocked.put(turfType.positionId, progression != null);

                        // PvP turfs count as conquered when the server reports them owned; other
                        // turfs count as conquered when their progression is completed.
                        if (turfType.format == TurfType.Format.PVP) {
                            if (turfs.get(turfType.districtId) != null) {
                                Turf pvpState = turfs.get(turfType.districtId).get(turfType.positionId);
                                turfsConquered.put(turfType.positionId, pvpState.getStatus() == Turf.Status.OWN);
                            } else {
                                turfsConquered.put(turfType.positionId, false);
                            }
                        } else {
                            if (progression != null) {
                                turfsConquered.put(turfType.positionId, progression.isCompleted());
                            } else {
                                turfsConquered.put(turfType.positionId, false);
                            }
                        }

                        TurfState state = new TurfState();
                        state.id = turfType.id;
                        state.cityId = turfType.cityId;
                        state.districtId = turfType.districtId;
                        state.positionId = turfType.positionId;
                        // Defaults for a turf with no data: neutral, owned by a placeholder
                        // "System" driver, no bonus and no stars.
                        state.status = Turf.Status.NEUTRAL;
                        state.underAttack = false;
                        state.owner = new DriverShallow();
                        state.owner.name = "System";
                        state.owner.level = 0;
                        state.owner.avatarId = 1;
                        state.owner.avatarType = 1;
                        state.owner.respect = 0;
                        state.bonusType = 0;
                        state.stars = 0;
                        state.format = turfType.format;

                        // PvP turfs take owner, bonus, status, earnings and attack flag from the
                        // server turf, but only when the turf is unlocked and its district has
                        // server data.
                        if (turfType.format == TurfType.Format.PVP) {
                            if (!isTurfLocked(turfType.cityId, turfType.districtId, turfType.id)) {
                                if (turfs.get(turfType.districtId) != null) {
                                    Turf pvpState = turfs.get(turfType.districtId).get(turfType.positionId);
                                    state.owner = pvpState.owner;
                                    state.bonusType = pvpState.bonusType;
                                    state.status = pvpState.getStatus();

                                    state.earningsPerSecond = pvpState.earningsPerSecond;
                                    state.earningsCap = pvpState.earningsCap;
                                    state.lastCollectedDate = pvpState.lastCollectedDate;
                                    state.pvpId = pvpState.id;

                                    state.underAttack = pvpState.underAttack;
                                }
                            }
                        } else {
                            // PvE turfs use the turf type's fixed owner. With a progression,
                            // completion picks the status: a completed boss turf becomes BOSS_OWN
                            // and an open one BOSS; other turfs become OWN or ENEMY. With no
                            // progression they stay NEUTRAL.
                            state.owner = turfType.owner;
                            state.bonusType = 0;
                            state.status = Turf.Status.NEUTRAL;
                            if (progression != null) {
                                state.bonusType = progression.hasBonus() ? progression.bonusType : 0;
                                state.stars = progression.stars;
                                boolean completed = progression.isCompleted();

                                if (turfType.format == TurfType.Format.PVE_BOSS) {
                                    if (completed) {
                                        state.status = Turf.Status.BOSS_OWN;
                                    } else {
                                        state.status = Turf.Status.BOSS;
                                    }
                                } else {
                                    if (completed) {
                                        state.status = Turf.Status.OWN;
                                    } else {
                                        state.status = Turf.Status.ENEMY;
                                    }
                                }
                            }
                        }

                        // Keyed by turf type id, so each pass overwrites the previous state for
                        // that turf.
                        turfStates.put(state.id, state);

                        // Turfs in locked districts are still built and sent to the overlay, but
                        // in the hidden group.
                        if (isDistrictLocked(turfType.cityId, turfType.districtId)) {
                            hiddenTurfs.add(state);
                        } else {
                            shownTurfs.add(state);
                        }

                        listTurfs.add(state);
                    }

                    // Reads the conquered flags by key from 0 up to the number of positions. The
                    // district counts as conquered only when every flag read is true.
                    boolean districtConquered = true;
                    for (int i = 0; i < turfsConquered.size(); ++i) {
                        if (!turfsConquered.get(i)) {
                            districtConquered = false;
                            break;
                        }
                    }

                    // Joins the district's lock flag, conquered flag, per-position flags and its
                    // unlock map keyed by list index.
                    DistrictState districtState = new DistrictState(
                            !isDistrictLocked(cityId, district.id),
                            districtConquered,
                            turfsUnlocked,
                            turfsConquered,
                            getTurfUnlockMap(cityId, district.id));
                    turfsView.addDistrict(district.id, districtState);
                }
            }

            // Shown and hidden turfs are added in separate calls, with the flag telling the
            // overlay which is which.
            turfsView.addTurfs(shownTurfs, false);
            turfsView.addTurfs(hiddenTurfs, true);
            camera.addTurfs(listTurfs);
        }
    }

    /**
     * Locked means the city is not unlocked or the district is not in its list; this needs
     * unlockedCities to be set.
     */
    private boolean isDistrictLocked(int cityId, int districtId) {
        return unlockedCities.get(cityId) == null || !unlockedCities.get(cityId).contains(districtId);
    }

    /**
     * A turf is locked when its district is locked or the player has no progression for its type;
     * this needs unlockedTurfs to be set.
     */
    private boolean isTurfLocked(int cityId, int districtId, int turfTypeId) {
        return isDistrictLocked(cityId, districtId) || unlockedTurfs.get(turfTypeId) == null;
    }

    /**
     * New-city flow: unlockNewCity navigates to the new city's map, the new fragment plays the
     * banner once its map loads, and finishNewCityUnlockBanner ends the flow.
     */
    private class UnlockCity {

        /**
         * Dialogs and notifications are turned off so nothing covers the transition. The
         * navigation event is posted 250 ms after the activity's onLoad.
         */
        public void unlockNewCity(final int cityId) {
            bus.post(new EnableDialogsEvent(false));
            bus.post(new EnableTransientNotificationEvent(false));
            activity.onLoad();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bus.post(new DisplayTurfsEvent(cityId, true, true));
                }
            }, 250);
        }

        /**
         * Banner timeline: an instant move off to the right by the view's width, a slide in to 10
         * px after 500 ms, a fade out after another 1500 ms, then an instant move back off screen.
         * The view width is read when the animation starts, so the view must already be laid out.
         */
        public void playNewCityUnlocked() {
            unlockView.setBackgroundDrawable((getResources().getDrawable(R.drawable.turf_new_city_unlocked)));
            final int width = unlockView.getWidth();
            AnimatorSet enterSet = new AnimatorSet();
            // Zero-length move that places the banner just off the right edge before it is shown.
            Animator hide = ObjectAnimator.ofFloat(unlockView, "translationX", 0, width).setDuration(0);
            enterSet.play(hide);

            // The overshoot interpolator makes the banner slide slightly past its resting offset
            // before settling.
            Animator slideIn = ObjectAnimator.ofFloat(unlockView, "translationX", width, 10);
            slideIn.setStartDelay(500);
            slideIn.setInterpolator(new OvershootInterpolator(0.8f));
            enterSet.play(slideIn).after(hide);

            Animator fadeOut = ObjectAnimator.ofFloat(unlockView, "alpha", 1, 0);
            fadeOut.setStartDelay(1500);
            enterSet.play(fadeOut).after(slideIn);

            // Moves the faded banner back off screen so the next run starts from the same place.
            Animator slideOut = ObjectAnimator.ofFloat(unlockView, "translationX", 10, width);
            slideOut.setDuration(0);
            enterSet.play(slideOut).after(fadeOut);

            enterSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    unlockView.setVisibility(View.VISIBLE);
                    bus.post(new StartAudioOneShotEvent("Turf_Map_City_Unlocked_Message_Anim"));
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hides the banner and then re-enables dialogs and offers any newly unlocked
                    // cars.
                    unlockView.setVisibility(View.INVISIBLE);
                    unlockCity.finishNewCityUnlockBanner();
                }
            });
            enterSet.start();
        }

        /**
         * Turns dialogs and notifications back on before posting the cars dialog, which would
         * otherwise be suppressed.
         */
        public void finishNewCityUnlockBanner() {
            bus.post(new EnableDialogsEvent(true));
            bus.post(new EnableTransientNotificationEvent(true));
            ArrayList<CarType> newCars = new ArrayList<CarType>();
            HashMap<Integer, CarType> cars = techTree.getCars();
            for (HashMap.Entry<Integer, CarType> entry : cars.entrySet()) {
                CarType carType = entry.getValue();
                // Every car type whose unlock city is this fragment's city is shown; if there are
                // none, no dialog appears.
                if (cityId == carType.unlockCity) {
                    newCars.add(carType);
                }
            }

            if (newCars.size() > 0) {
                bus.post(new DisplayNewCarsUnlockedDialog(newCars));
            }
        }
    }

    /**
     * District-unlock sequence. Pending districts are queued by onPendingDistrictsEvent, and a
     * boss race from playTurfTakeovers may start it. It plays the boss takeover, unlocks each
     * pending district in turn, shows a banner, then cleans up and restarts polling.
     */
    private class UnlockDistrict {
        /**
         * FIFO order decides which district is highlighted and unlocked first.
         */
        Queue<Integer> pendingDistricts = new LinkedList<Integer>();
        /**
         * Districts that were locked when pending districts last arrived; can be null.
         */
        List<Integer> hiddenDistricts;
        /**
         * Guards against starting the sequence twice. playTurfTakeovers clears it before
         * prompting, and cleanUp sets it again.
         */
        private boolean ready = true;
        TurfRaced bossRaced;

        /**
         * True only when exactly one district is pending and it is the city's boss district, for
         * example a queue holding just the boss id.
         */
        private boolean isCityBossReady() {
            return ready && pendingDistricts.size() == 1
                    && pendingDistricts.peek() == city.bossDistrictId;
        }

        /**
         * Moves the boss district from the queue into the in-memory unlocked list, so the boss
         * avatar's availability check passes.
         */
        private void unlockCityBoss() {
            if (isCityBossReady()) {
                unlockedCities.get(cityId).add(pendingDistricts.poll());
            }
        }

        /**
         * Needs a kept boss race, the ready flag, and every pending district still in the hidden
         * snapshot. For example, pending [4] with hidden [4, 5] is ready, while pending [4, 6]
         * with hidden [4, 5] is not.
         */
        private boolean isReady() {
            if (ready
                    && bossRaced != null
                    && pendingDistricts != null
                    && hiddenDistricts != null
                    && pendingDistricts.size() != 0
                    && hiddenDistricts.size() != 0) {
                for (int districtId : pendingDistricts) {
                    if (!hiddenDistricts.contains(districtId)) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        /**
         * Polling stops, the camera zooms out and zoom is locked for the whole sequence. After 1 s
         * the boss takeover plays, and when it finishes the districts start unlocking.
         */
        private void start() {
            handler.removeCallbacks(updateTurfs);
            bus.post(new DistrictSelectedEvent(-1, 0, 0));

            camera.lockZoom(true);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    turfsView.playTakeoverAnimation(
                            bossRaced.turfTypeId,
                            bossRaced.oldOwner,
                            bossRaced.newOwner,
                            new Callback() {
                                @Override
                                public void success() {
                                    // Clearing the boss race means isReady stays false until a
                                    // later batch brings another one.
                                    bossRaced = null;
                                    unlockDistricts();
                                }
                            }
                    );
                }
            }, 1000);

        }

        /**
         * Handles one district per call and calls itself again from the overlay's unlock callback.
         * When the queue is empty it unlocks zoom and plays the banner.
         */
        private void unlockDistricts() {
            final Integer districtId = pendingDistricts.poll();
            if (districtId == null) {
                camera.lockZoom(false);
                playBanner();
            } else {
                turfsView.fadeOutDistrictLabel(districtId);
                mapView.onAnimateStart();
                // The renderer highlights the district and, when it finishes, the overlay plays
                // its unlock animation. onAnimateStart and onAnimateStop around each phase let the
                // map view know an animation is running.
                mapView.getMapRenderer().setHighlightedDistrict(
                        districtId, 2, handler, new Callback() {

                            @Override
                            public void success() {
                                mapView.onAnimateStart();
                                turfsView.unlockDistrict(districtId, new Callback() {

                                    @Override
                                    public void success() {
                                        unlockDistricts();
                                        mapView.onAnimateStop();
                                    }
                                });
                                mapView.onAnimateStop();
                            }
                        });
                bus.post(new StartAudioOneShotEvent("Turf_Map_Unlock_Highlight_Anim"));
            }
        }

        /**
         * Same pattern as the new-city banner with the district artwork: slide in to 20 px after
         * 680 ms, then after another 1020 ms slide back out, passing 5 px on the way.
         */
        private void playBanner() {
            unlockView.setBackgroundDrawable((getResources().getDrawable(R.drawable.turf_new_district_unlocked)));
            final int width = unlockView.getWidth();
            AnimatorSet enterSet = new AnimatorSet();
            ObjectAnimator hide = ObjectAnimator.ofFloat(unlockView, "translationX", 0, width).setDuration(0);
            enterSet.play(hide);

            // The start delay leaves time after the last district's animation before the banner
            // enters.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(unlockView, "translationX", width, 20);
            slideIn.setStartDelay(680);
            slideIn.setInterpolator(new OvershootInterpolator(0.8f));
            enterSet.play(slideIn).after(hide);

            ObjectAnimator slideOut = ObjectAnimator.ofFloat(unlockView, "translationX", 20, 5, width);
            slideOut.setInterpolator(new OvershootInterpolator(0.8f));
            slideOut.setStartDelay(1020);
            enterSet.play(slideOut).after(slideIn);

            enterSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    unlockView.setVisibility(View.VISIBLE);
                    bus.post(new StartAudioOneShotEvent("Turf_Map_District_Unlocked_Message_Anim"));
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    unlockView.setVisibility(View.INVISIBLE);
                    finishDistrictUnlock();
                }
            });
            enterSet.start();
        }

        /**
         * Runs after the banner. The handler post restarts the polling chain that start() stopped.
         */
        private void finishDistrictUnlock() {
            cleanUp();
            handler.post(updateTurfs);
        }

        /**
         * Also called from onPause, so leaving mid-sequence still unlocks zoom, resets ready and
         * clears pending districts in the account store.
         */
        private void cleanUp() {
            ready = true;
            turfsView.finishUnlockingDistricts();
            camera.lockZoom(false);
            accountStore.clearPendingDistricts();
        }
    }

    /**
     * Boss avatar data: the player's progressions for the boss district's turfs, their turf types
     * by position, and a lookup by progression id. Health is the number of those progressions not
     * yet completed.
     */
    private class CityBoss {
        private List<TurfProgression> turfs = new ArrayList<TurfProgression>();
        private SparseArray<TurfType> turfTypes = new SparseArray<TurfType>();
        private SparseArray<TurfProgression> turfsMap = new SparseArray<TurfProgression>();

        public void setUnlockedTurfs(@Nullable SparseArray<TurfProgression> unlockedTurfs) {
            // Skips rebuilding until unlocked turfs and unlocked cities are known, and for cities
            // whose boss district id is negative.
            if (unlockedTurfs != null && unlockedCities != null && city.bossDistrictId >= 0) {
                List<TurfProgression> progressions = new ArrayList<TurfProgression>();
                List<Integer> bossTurfs = city.districts.get(city.bossDistrictId).turfs;
                turfTypes.clear();

                for (Integer turfTypeId : bossTurfs) {
                    TurfProgression turf = unlockedTurfs.get(turfTypeId);
                    TurfType turfType = techTree.getTurf(turfTypeId);
                    // Turf types are kept for every boss turf, but only turfs with a progression
                    // go into the list used for health.
                    turfTypes.put(turfType.positionId, turfType);

                    if (turf != null) {
                        progressions.add(turf);
                        turfsMap.put(turf.id, turf);
                    }
                }

                turfs = progressions;
            }
        }

        /**
         * Uses the current health, so a boss with two open turfs out of three shows 2 against a
         * total of 3.
         */
        public void display() {
            display(getBossHealth());
        }

        public void display(int health) {
            // The avatar is filled in only on its first appearance; once visible, later calls
            // leave it unchanged.
            if (isAvailable() && bossAvatarView.getVisibility() == View.GONE) {
                bossAvatarView.setVisibility(View.VISIBLE);
                bossAvatarView.setBossAvatar(city.bossAvatarId, city.bossAvatarType);
                bossAvatarView.setBossTurfs(turfs);
                bossAvatarView.setBossTurfTypes(turfTypes);
                bossAvatarView.setBossHealth(health, turfs.size());
            }
        }

        public boolean contains(int turfTypeId) {
            return turfsMap.get(turfTypeId) != null;
        }

        /**
         * Counts boss progressions that are not completed, for example 3 unlocked with 1 completed
         * gives 2.
         */
        private int getBossHealth() {
            int health = 0;

            for (TurfProgression progression : turfs) {
                if (!progression.isCompleted()) {
                    health += 1;
                }
            }

            return health;
        }

        /**
         * Available only while the boss district is unlocked and the boss has health left; an
         * IndexOutOfBoundsException counts as unavailable.
         */
        private boolean isAvailable() {
            try {
                return unlockedCities.get(cityId).contains(city.bossDistrictId) && getBossHealth() > 0;
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }
    }

    /**
     * Posted by the message queue manager while onResume's mapping is active; it only tells
     * onTurfRacedQueueChanged to replay the queue.
     */
    public static class TurfRacedQueueChangedEvent extends MessageQueueManager.QueueChangedEvent<TurfRaced> {
    }

    /**
     * One race outcome queued for replay. playTurfTakeovers treats differing owner references as a
     * takeover to animate.
     */
    public static class TurfRaced {
        public int turfTypeId;
        public DriverShallow oldOwner;
        public DriverShallow newOwner;
        public boolean wonRace;

        public TurfRaced(int turfTypeId, DriverShallow oldOwner, DriverShallow newOwner, boolean wonRace) {
            this.turfTypeId = turfTypeId;
            this.oldOwner = oldOwner;
            this.newOwner = newOwner;
            this.wonRace = wonRace;
        }
    }

    /**
     * Returns all district ids of the city minus the unlocked ones; all of them when the city is
     * not unlocked, and null when unlocked cities are not known yet.
     */
    @Nullable
    private List<Integer> getLockedDistricts(int cityId) {
        if (unlockedCities == null) {
            return null;
        } else {
            City city = techTree.getCity(cityId);
            List<Integer> districts = new ArrayList<Integer>(city.districts.keySet());
            List<Integer> unlockedDistricts = unlockedCities.get(cityId);
            if (unlockedDistricts != null) {
                districts.removeAll(unlockedDistricts);
            }

            return districts;
        }
    }

    /**
     * Keyed by index in the district's turf list, not by position id, and each value is the list
     * of positions that turf unlocks.
     */
    private SparseArray<List<Integer>> getTurfUnlockMap(int cityId, int districtId) {
        City city = techTree.getCity(cityId);
        City.District district = city.districts.get(districtId);
        SparseArray<List<Integer>> unlocksByPosition = new SparseArray<List<Integer>>();

        for (int i = 0; i < district.turfs.size(); i++) {
            int turfTypeId = district.turfs.get(i);
            TurfType turfType = techTree.getTurf(turfTypeId);
            unlocksByPosition.put(i, turfType.nextPositionsUnlocked);
        }

        return unlocksByPosition;
    }

    /**
     * Converts drags and flings into camera movement; taps are handled in onTouch before this
     * detector runs.
     */
    public class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The first scroll callback only marks the drag and stops any fling, so the camera
            // moves from the second callback on.
            if (!isScrolling) {
                isScrolling = true;
                if (isFlinging) {
                    isFlinging = false;
                    handler.removeCallbacks(handleFling);
                }
            } else {
                camera.scroll(distanceX, distanceY);
                camera.setScrolling(true);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Fling velocity is in the finger's direction, while scroll distances are the other
            // way round. Negating it lets handleFling pass it to camera.scroll like a scroll
            // distance.
            flingStrengthX = velocityX * -1.0f;
            flingStrengthY = velocityY * -1.0f;
            isFlinging = true;
            handler.post(handleFling);
            return true;
        }
    }

    /**
     * Pinch zoom, fed by onTouch only while the camera is zoomed in.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float diff = detector.getCurrentSpan() - detector.getPreviousSpan();
            float factor = detector.getScaleFactor();
            // Events where the finger span did not change leave the camera alone.
            if (diff != 0) {
                camera.scale(factor);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detect) {
            camera.setScaling(true);
            isScaling = true;
            // Starting a pinch stops any fling so the two camera movements do not overlap.
            if (isFlinging) {
                isFlinging = false;
                handler.removeCallbacks(handleFling);
            }
            return true; //indicates we want onScale() called
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detect) {
            // When setScaling(false) returns true and the camera can zoom, the district selection
            // is cleared and the zoom-out sound plays.
            if (camera.setScaling(false) && camera.canZoom()) {
                mapView.setSelectedDistrict(-1);
                turfsView.setSelectedDistrict(-1);
                bus.post(new StartAudioOneShotEvent("Turf_Map_Zoom_Out_Anim"));
            }
            isScaling = false;
        }
    }

    /**
     * Posting this event makes the fragment try to show the boss avatar again.
     */
    public static class DisplayCityBossEvent {

    }
}
