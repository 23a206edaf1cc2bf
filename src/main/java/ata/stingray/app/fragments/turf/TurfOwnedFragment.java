/*
 * Shows the details of a turf the player holds: its name and car from the tech tree, and for PVP
 * turfs the live earnings, cap, record time and car taken from turf state. Data arrives through
 * bus events: cars, the current driver and turf state each fill a field and redraw what they feed.
 * The car image renders once both the owned cars and the car type are known. onResume pauses turf
 * updates, hides the status bar and redraws, while onPause undoes those and recycles the bitmaps;
 * the collect button sends a collect request and leaves the screen at once.
 */
package ata.stingray.app.fragments.turf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import ata.stingray.core.AccountStore;
import ata.stingray.core.CarBitmapConfig;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.TurfsEvent;
import ata.stingray.core.events.client.TurfsSoftPauseEvent;
import ata.stingray.core.events.client.TurfsSoftResumeEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.events.server.turf.CollectTurfsEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.services.DateManager;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class TurfOwnedFragment extends BaseFragment {

    public static final String TAG = TurfOwnedFragment.class.getCanonicalName();

    /**
     * ARG_TURF holds the turf type id that onCreate looks up in the tech tree.
     */
    public static final String ARG_TURF = "turf";
    public static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";

    @Inject Bus bus;
    @Inject AccountStore accountStore;
    @Inject StingrayTechTree techTree;
    @Inject StingrayClient stingrayClient;
    @Inject StingrayAssetManager stingrayAssetManager;
    @Inject DateManager dateManager;
    @Inject CallbackCreator cbCreator;

    @InjectView(R.id.turf_owned_title) StyledTextView turfName;
    @InjectView(R.id.turf_owned_container) FrameLayout container;
    @InjectView(R.id.turf_owned_player_name) StyledTextView playerName;
    @InjectView(R.id.turf_owned_player_avatar) ImageView playerAvatar;
    @InjectView(R.id.turf_owned_player_level) StyledTextView playerLevel;
    @InjectView(R.id.turf_owned_player_respect) StyledTextView playerRespect;
    @InjectView(R.id.turf_owned_player_car) ImageView playerCar;
    @InjectView(R.id.turf_owned_player_car_description) CarDescriptionView carDescription;
    @InjectView(R.id.turf_owned_record) TextView record;
    @InjectView(R.id.turf_owned_cash) TextView earnings;
    @InjectView(R.id.turf_owned_max_cash) TextView maxEarnings;
    @InjectView(R.id.turf_owned_collect_btn) LinearLayout collectButton;


    protected User currentUser;
    protected Driver currentDriver;
    protected SparseArray<Car> ownedCars;
    /**
     * Set by updateView; generateCarBitmap does nothing until it is set.
     */
    protected CarType carUsedType;
    protected Bitmap carUsedBitmap;
    protected ApeBitmap carUsedApeBitmap;
    protected ApeBitmap playerAvatarApeBitmap;
    /**
     * Matching PVP turf from onTurfsEvent, null until one arrives; the PVP branch of updateView,
     * the fallback car config and collect all read it.
     */
    protected Turf pvpTurfState;
    protected TurfType turf;
    protected int turfTypeId;
    protected boolean generatedCarBitmap = false;

    /**
     * Both ids are kept in the arguments, which Android restores when it recreates the fragment.
     */
    public static TurfOwnedFragment newInstance(final int viewContainerId, final int turfId) {
        Bundle args = new Bundle();
        args.putInt(ARG_TURF, turfId);
        args.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
        TurfOwnedFragment fragment = new TurfOwnedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        turfTypeId = getArguments().getInt(ARG_TURF);
        // The turf type is looked up once here and reused by updateView, onTurfsEvent and
        // generateCarBitmap.
        turf = techTree.getTurf(turfTypeId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_turf_owned, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Views.inject(this, view);

        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;    // Takes input away
            }
        });

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collect();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateView runs first because it sets carUsedType, without which generateCarBitmap
        // returns at once.
        updateView();

        generateCarBitmap();

        // Turf updates are soft-paused and the status bar hidden while this screen shows; onPause
        // posts the matching resume and restore events.
        bus.post(new TurfsSoftPauseEvent());
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE));
        bus.post(new DisplayLoadingEvent(1));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recycling clears generatedCarBitmap, so the next onResume renders the car again.
        recycleCarBitmap();
        recyclePlayerBitmap();
        bus.post(new TurfsSoftResumeEvent());
        bus.post(new RestoreStatusBarStateEvent());
    }

    @Subscribe
    public void onCarsEvent(CarsEvent ev) {
        // A null car list is ignored and leaves any earlier list in place.
        if (ev.cars != null) {
            ownedCars = ev.cars;
            generateCarBitmap();
        }
    }

    @Subscribe
    public void onDriversEvent(DriversEvent ev) {
        // Only a non-null current driver replaces the stored one and refreshes the name, level,
        // respect and avatar.
        if (ev.getCurrentDriver() != null) {
            currentDriver = ev.getCurrentDriver();
            loadPlayerInfo();
        }
    }

    @Subscribe
    public void onUserEvent(UserEvent ev) {
        currentUser = ev.user;
    }

    /**
     * Picks the first turf in the city whose city, district and position all equal this turf
     * type's. With a turf type of city 2, district 3, position 1, only a state with those three
     * values is taken. No match leaves pvpTurfState as it was, and the car image is not
     * re-rendered here.
     */
    @Subscribe
    public void onTurfsEvent(TurfsEvent ev) {
        SparseArray<Turf> pvpTurfs = ev.getTurfs(turf.cityId);
        if (pvpTurfs != null) {
            for (int i = 0; i < pvpTurfs.size(); i++) {
                Turf pvpTurf = pvpTurfs.valueAt(i);
                if (pvpTurf.cityId == turf.cityId && pvpTurf.districtId == turf.districtId && pvpTurf.positionId == turf.positionId) {

                    pvpTurfState = pvpTurf;

                    updateView();
                    return;
                }
            }
        }
    }

    @Subscribe
    public void onCollect(CollectTurfsEvent collectTurfsEvent) {
        if( collectTurfsEvent.error != null ) {
            //the collect turf call failed
        }

    }

    /**
     * Non-PVP turfs take the car and performance rating from the turf type; PVP turfs take them,
     * plus earnings and record, from pvpTurfState. The record time is divided by 1000 before
     * formatting, so 83500 is passed as 83.5, and amounts get a dollar sign, so 1200 shows as
     * "$1200".
     */
    private void updateView() {
        turfName.setText(turf.name);
        if (turf.format != TurfType.Format.PVP) {
            carUsedType = techTree.getCarType(turf.carUsed.id);
            carDescription.setPP(turf.carUsed.performanceRating);
        } else {
            earnings.setText("$" + pvpTurfState.getEarningsPerHour());
            maxEarnings.setText("$" + pvpTurfState.earningsCap);
            carUsedType = techTree.getCarType(pvpTurfState.carUsed.id);
            record.setText(Turf.getRaceDisplayTime(pvpTurfState.time / 1000.0f));
            carDescription.setPP(pvpTurfState.carUsed.performanceRating);
        }

        carDescription.setCarType(carUsedType);
        carDescription.setDirection(true);
    }

    private void loadPlayerInfo() {

        // The avatar loads in the background into playerAvatar and the loaded bitmap is kept so
        // recyclePlayerBitmap can free it, while the text fields are set at once.
        stingrayAssetManager.loadAvatarBitmapInBackground(
                currentDriver.avatarId,
                currentDriver.avatarType,
                StingrayAssetManager.AVATAR_SIZE.LARGE,
                false, playerAvatar,
                new ApeAssetManager.ApeBitmapLoadedCallback() {
                    @Override
                    public void onSuccess(ApeBitmap apeBitmap) {
                        playerAvatarApeBitmap = apeBitmap;
                    }
                }
        );

        playerName.setText(currentDriver.name);
        playerLevel.setText(Integer.toString(currentDriver.level));
        playerRespect.setText(Integer.toString(currentDriver.respect));
    }

    private void generateCarBitmap() {
        // generatedCarBitmap is set only here and cleared in recycleCarBitmap, so at most one load
        // is started per resume.
        if (ownedCars == null || carUsedType == null || generatedCarBitmap) {
            return;
        }
        generatedCarBitmap = true;
        // Looks for an owned car of the turf's car type, taking the first whose typeId matches.
        Car usedCar = null;
        for (int i = 0; i < ownedCars.size(); i++) {
            Car car = ownedCars.valueAt(i);
            if (car.typeId == carUsedType.id) {
                usedCar = car;
                break;
            }
        }

        CarBitmapConfig config;
        // An owned car is drawn with the player's own config. Otherwise the car is built from the
        // turf state's car and its owner's id, which needs pvpTurfState.
        if (usedCar != null) {
            config = CarBitmapConfig.createForPlayer(
                    usedCar,
                    carUsedType,
                    CarBitmapConfig.PlayerBitmapLocations.TURFOWNED);
        } else {
            config = CarBitmapConfig.createForPvpPlayer(
                    carUsedType,
                    "turf_owned",
                    pvpTurfState.carUsed,
                    pvpTurfState.owner.id);
        }

        config.dimension = (int) getResources().getDimension(R.dimen.race_prep_car_bitmap_size);
        config.angle = 26;
        config.distance = carUsedType.cameraDistance;
        // Camera height grows in step with camera distance, 22 for every 70 units: 70 gives 22.0
        // and 105 gives 33.0.
        config.cameraHeight = 22.0f * ((float) carUsedType.cameraDistance / 70.0f);
        config.enableDepthOfField = false;
        config.focusDistance = 2048;
        config.blurDistance = 2050;
        config.nearPlane = 32;
        config.nearPlaneWidth = 10;
        config.forceGenerate = false;

        stingrayAssetManager.loadCarBitmapInBackground(config, new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(playerCar) {
            @Override
            public void onSuccess(ApeBitmap apeBitmap) {
                super.onSuccess(apeBitmap);

                // The callback, built on playerCar, handles the new bitmap first. The held bitmap
                // is recycled only when a different one arrives, so a repeat delivery of the same
                // object is not freed while shown.
                if (carUsedApeBitmap != apeBitmap) {
                    if (carUsedApeBitmap != null) {
                        carUsedApeBitmap.recycle();
                    }
                    carUsedApeBitmap = apeBitmap;
                }
            }
        });
    }

    private void recyclePlayerBitmap() {
        if (playerAvatarApeBitmap != null) {
            playerAvatarApeBitmap.recycle();
            playerAvatar.setImageBitmap(null);
            playerAvatarApeBitmap = null;
        }
    }

    private void recycleCarBitmap() {
        if (carUsedApeBitmap != null) {
            // The image view is cleared before the bitmap is recycled so it no longer refers to
            // it.
            playerCar.setImageDrawable(null);
            carUsedApeBitmap.recycle();
            carUsedApeBitmap = null;
        }
        // Reset even when nothing was loaded, so a render that never finished can be started again
        // on the next resume.
        generatedCarBitmap = false;
    }

    /**
     * Plays a click sound, sends the collect request for pvpTurfState and pops the back stack
     * without waiting; the reply arrives later as a CollectTurfsEvent on the bus.
     */
    private void collect() {
        bus.post(new StartAudioOneShotEvent("Turf_Owned_Collect_Button"));
        stingrayClient.collectTurf(pvpTurfState.cityId, pvpTurfState.id, cbCreator.forEvent(CollectTurfsEvent.class));
        getFragmentManager().popBackStack();
    }
}
