/*
 * Drives the garage screen. It shows the selected owned car's four stat bars and description, a
 * dismissible summary of new parts for this car and for the other cars, and garage ambience audio
 * while resumed. Events on the inherited bus feed it. A CarsEvent fills the owned-car map, loads
 * the current car and then recomputes the part counts. A NewCarPartCountsEvent refreshes the
 * summary. Navigation events add child screens into the container id passed to newInstance and put
 * them on the back stack. onPause clears the current car, so counts stay hidden until the next
 * CarsEvent selects a car again.
 */
package ata.stingray.app.fragments.garage;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.media.SetAudioParameterEvent;
import ata.apekit.events.media.StartAudioInstanceEvent;
import ata.apekit.events.media.StopAudioInstanceEvent;
import ata.stingray.R;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.GarageHideEvent;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.DisplayCratesEvent;
import ata.stingray.core.events.client.DisplayGarageUpgradePartsPopupEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.GarageChangeCarEvent;
import ata.stingray.core.events.client.NewCarPartCountsEvent;
import ata.stingray.core.events.client.UnownedCarSelectionEvent;
import ata.stingray.core.events.client.navigation.DisplayDealershipEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageCustomizationEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageInventorySelectEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageUpgradeEvent;
import ata.stingray.core.resources.AudioConstants;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.CarStatsMaxConfig;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.services.CarPartManager;
import ata.stingray.util.BaseNavigatableFragment;
import ata.stingray.util.SwipeDismissTouchListener;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.CarStatBarView;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.HashMap;

import javax.inject.Inject;

public class GarageFragment extends BaseNavigatableFragment {

    public static final String TAG = GarageFragment.class.getCanonicalName();

    /**
     * Arguments key for the container id that every navigation handler uses as the target for the
     * screens it adds.
     */
    public static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";

    /**
     * Keyed by the car's typeId, not its id, so two owned cars of one type collapse to whichever
     * came last. loadCarType looks cars up by CarType.id, so these ids must match.
     */
    private HashMap<Integer, Car> ownedCars = new HashMap<Integer, Car>();

    //Current Car info
    private Car currentCar;

    /**
     * Compared by reference in loadCarType to decide whether the car changed. It is null after
     * onPause, so the first load after resuming always counts as a change.
     */
    private CarType currentCarType;

    @InjectView(R.id.garage_car_stats_container)
    View carStatsContainer;

    @InjectView(R.id.garage_buttons_container)
    View garageButtonsContainer;

    @InjectView(R.id.garage_parts_summary_current_car)
    StyledTextView currentCarParts;

    @InjectView(R.id.garage_parts_summary_current_car_container)
    LinearLayout currentCarPartsContainer;

    @InjectView(R.id.garage_parts_summary_other_cars)
    StyledTextView otherCarParts;

    @InjectView(R.id.garage_parts_summary_other_cars_container)
    LinearLayout otherCarPartsContainer;

    @InjectView(R.id.garage_parts_summary_container)
    LinearLayout partSummary;

    //state saving parts count
    private int prevPartsCurrent = 0;
    /**
     * Counts from the previous NewCarPartCountsEvent. The summary is re-shown only when a count
     * grows past these.
     */
    private int prevPartsOther = 0;

    @InjectView(R.id.car_stat_bar_power)
    CarStatBarView horsepowerBar;

    @InjectView(R.id.car_stat_bar_braking)
    CarStatBarView brakingDistance;

    @InjectView(R.id.car_stat_bar_weight)
    CarStatBarView weightBar;

    @InjectView(R.id.car_stat_bar_skidpad)
    CarStatBarView skidpadBar;

    @InjectView(R.id.car_stat_description)
    CarDescriptionView carDescription;

    @Inject
    StingrayTechTree techTree;

    @Inject
    ApeAssetManager apeAssetManager;

    @Inject
    CarPartManager carPartManager;

    @Inject
    GarageNewPartArbiter garageNewPartArbiter;

    /**
     * Set only by a CarsEvent that carries cars and null until then. While it is null, part counts
     * are ignored.
     */
    private SparseArray<Car> cars;

    /**
     * Sent to the ambience audio as its player-level parameter. It stays 0 until a DriversEvent
     * carries a current driver.
     */
    private int driverLevel = 0;

    public static GarageFragment newInstance(int viewContainerId, Parcelable nextEventOnFirstResume) {
        Bundle args = new Bundle();
        args.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
        // Stored under a literal key that this class never reads.
        args.putParcelable("arg_next_event_on_first_resume", nextEventOnFirstResume);

        GarageFragment instance = new GarageFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_garage, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the listeners below, because partSummary is null until injection.
        Views.inject(this, view);

        // A tap anywhere on the summary behaves like the Back button.
        partSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //back button in that area
                getActivity().onBackPressed();
            }
        });

        // Any swipe may dismiss the summary, and dismissing sets it to GONE. It only comes back
        // when a later count rises, as decided in onNewCarPartCountsEvent.
        partSummary.setOnTouchListener(new SwipeDismissTouchListener(partSummary, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                partSummary.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View view, Object token) {
            }
        }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds the buttons child fragment on the first resume only. Later resumes find it by tag.
        this.updateButtons();

        garageNewPartArbiter.resume();

        // Swaps music for garage ambience and sends the last known driver level. onPause reverses
        // the swap.
        bus.post(new StartAudioInstanceEvent("Garage_Ambience"));
        bus.post(new StopAudioInstanceEvent("Music"));
        bus.post(new SetAudioParameterEvent.ByName("Garage_Ambience", AudioConstants.GARAGE_AMBIENCE_PLAYER_LEVEL_PARAM, driverLevel));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing these makes onNewCarPartCountsEvent a no-op until a car is loaded again. It
        // also makes the next loadCarType set up the arbiter and post GarageChangeCarEvent again.
        currentCar = null;
        currentCarType = null;

        garageNewPartArbiter.pause();

        bus.post(new StartAudioInstanceEvent("Music"));
        bus.post(new StopAudioInstanceEvent("Garage_Ambience"));
    }

    @Subscribe
    public void onDriversEvent(final DriversEvent ev) {
        final Driver currentDriver = ev.getCurrentDriver();
        // A missing driver leaves the previous level and audio parameter unchanged.
        if(currentDriver != null) {
            driverLevel = currentDriver.level;
            bus.post(new SetAudioParameterEvent.ByName("Garage_Ambience", AudioConstants.GARAGE_AMBIENCE_PLAYER_LEVEL_PARAM, driverLevel));
        }
    }

    @Subscribe
    public void onCarsEvent(final CarsEvent ev) {
        // A null car list keeps the previous map. Clearing before the refill stops cars that are
        // no longer in the list from lingering.
        if(ev.cars != null) {
            this.cars = ev.cars;
            ownedCars.clear();
            for (int i = 0; i < ev.cars.size(); i++) {
                Car ownedCar = ev.cars.valueAt(i);
                ownedCars.put(ownedCar.typeId, ownedCar);
            }
        }
        if(ev.getCurrentCar() != null) {
            CarType carType = techTree.getCarType(ev.getCurrentCar().typeId);
            loadCarType(carType);
        }
        // Pulls the counts from CarPartManager right away instead of waiting for the next counts
        // event, so the summary matches the newly loaded car.
        if(cars != null) {
            onNewCarPartCountsEvent(carPartManager.produceNewPartCounts());
        }
    }

    @Subscribe
    public void onNewCarPartCountsEvent(final NewCarPartCountsEvent ev) {
        if(cars != null && currentCar != null) {
            // The current car uses getTotalCount, while the other cars below use getNewPartsCount.
            int current = ev.getTotalCount(currentCar.id);
            if (current > 0) {
                currentCarPartsContainer.setVisibility(View.VISIBLE);
                // The second argument is a plural suffix: a count of 1 gives an empty string and a
                // count of 3 gives "s".
                currentCarParts.setText(String.format(getResources().getString(R.string.garage_parts_summary_current_car_text_editable), current, (current != 1 ? "s" : "")));
            } else {
                currentCarPartsContainer.setVisibility(View.GONE);
            }

            int others = 0;
            // Sums over every car except the current one. For example, cars with ids 5 (current),
            // 7 and 9 having 2 and 1 new parts give others = 3.
            for (int i = 0; i < cars.size(); ++i) {
                if (cars.valueAt(i).id != currentCar.id) {
                    others += ev.getNewPartsCount(cars.valueAt(i).id);
                }
            }

            if (others > 0) {
                otherCarPartsContainer.setVisibility(View.VISIBLE);
                otherCarParts.setText(String.format(getResources().getString(R.string.garage_parts_summary_other_cars_text_editable), others, (others != 1 ? "s" : "")));
            } else {
                otherCarPartsContainer.setVisibility(View.GONE);
            }

            // Shown and enabled only when a count rose since the last event. For example, going
            // from current=2 to current=2 leaves visibility alone, so a swiped-away summary stays
            // GONE, while going to 3 shows it again.
            if(current > 0 || others > 0) {
                if (prevPartsOther < others || prevPartsCurrent < current) {
                    partSummary.setVisibility(View.VISIBLE);
                    partSummary.setEnabled(true);
                }
            } else {
                // With no parts at all it becomes INVISIBLE, which still takes layout space, and
                // stops taking clicks.
                partSummary.setVisibility(View.INVISIBLE);
                partSummary.setEnabled(false);
            }
            // Saved after the comparison above so that the next event compares against these
            // values.
            prevPartsCurrent = current;
            prevPartsOther = others;
        }
    }

    @Subscribe
    public void onUnownedCarSelectionEvent(UnownedCarSelectionEvent ev) {
        // Any non-null car type opens the dealership, but the type itself is not forwarded.
        if(ev.carType != null) {
            bus.post(new DisplayDealershipEvent());
        }
    }

    @Subscribe
    public void onGarageHideEvent(GarageHideEvent ev) {
        if(ev.hide) {
            carStatsContainer.setVisibility(View.GONE);
            garageButtonsContainer.setVisibility(View.GONE);
        } else {
            carStatsContainer.setVisibility(View.VISIBLE);
            garageButtonsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void loadCarType(CarType carType) {
        if(ownedCars != null) {
            // A type the player does not own leaves currentCar null, so the stats and description
            // keep showing the previous car.
            currentCar = ownedCars.get(carType.id);
            if(currentCar != null) {

                // Stats refresh on every load, even when the car type has not changed.
                updateStats(currentCar.aggregateStats);

                //only push current car information if we select a different car
                if(currentCarType != carType) {
                    currentCarType = carType;
                    garageNewPartArbiter.setup(currentCar.id);
                    bus.post(new GarageChangeCarEvent(currentCar));
                }
                carDescription.setCarType(currentCarType);
                carDescription.setPP(currentCar.performanceRating);
            }
        }
    }

    private void updateStats(final CarStats stats) {

        // Each bar receives a display label, the raw stat value and the maximum for that stat, all
        // taken from the asset manager's configuration.
        CarStatsMaxConfig maxCarStats = CarStats.getStatMaximums(apeAssetManager);

        CarStatBarView.CarStatBarViewData horsepowerData = new CarStatBarView.CarStatBarViewData();
        horsepowerData.valueLabel = stats.getPower();
        horsepowerData.carStat = stats.power;
        horsepowerData.statMax = maxCarStats.power;
        horsepowerBar.setData(horsepowerData);

        CarStatBarView.CarStatBarViewData brakingPowerData = new CarStatBarView.CarStatBarViewData();
        brakingPowerData.valueLabel = stats.getBrakingDistance();
        brakingPowerData.carStat = stats.brakingDistance;
        brakingPowerData.statMax = maxCarStats.brakingDistance;
        brakingDistance.setData(brakingPowerData);

        CarStatBarView.CarStatBarViewData weightData = new CarStatBarView.CarStatBarViewData();
        weightData.valueLabel = stats.getWeight();
        weightData.carStat = stats.weight;
        weightData.statMax = maxCarStats.weight;
        weightBar.setData(weightData);

        CarStatBarView.CarStatBarViewData skidpadData = new CarStatBarView.CarStatBarViewData();
        skidpadData.valueLabel = stats.getSkidpad();
        skidpadData.carStat = stats.skidpad;
        skidpadData.statMax = maxCarStats.skidpad;
        skidpadBar.setData(skidpadData);
    }

    private void updateButtons() {
        // The child fragment manager holds the buttons fragment, and the tag check keeps repeated
        // resumes from adding duplicates.
        Fragment garageButtonsFragment = getChildFragmentManager().findFragmentByTag(GarageButtonsFragment.TAG);
        if(garageButtonsFragment == null) {
            getChildFragmentManager().beginTransaction().add(R.id.garage_buttons_container, GarageButtonsFragment.newInstance(), GarageButtonsFragment.TAG).commit();
        }
    }

    @Subscribe
    public void onDisplayGarage(DisplayGarageEvent ev) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry at once, removing
        // all screens that the handlers below added.
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Subscribe
    public void onDisplayUpgradeCategories(DisplayGarageUpgradeEvent ev) {
        Fragment upgradeCategoriesFragment = getFragmentManager().findFragmentByTag(GarageUpgradeFragment.TAG);
        // Added only when no upgrade screen exists yet. A loading display is posted first, with 0
        // as its argument.
        if(upgradeCategoriesFragment == null) {
            bus.post(new DisplayLoadingEvent(0));
            // The back-stack entry lets Back or a DisplayGarageEvent remove this screen again.
            getFragmentManager().beginTransaction().add(getArguments().getInt(ARG_VIEW_CONTAINER_ID), GarageUpgradeFragment.newInstance(ev.carId, ev.nextEvent), GarageUpgradeFragment.TAG).addToBackStack(null).commit();
        }
    }

    @Subscribe
    public void onDisplayUpgradePartPopup(DisplayGarageUpgradePartsPopupEvent ev) {
        // No tag check here, so each event stacks another popup.
        getFragmentManager().beginTransaction().add(getArguments().getInt(ARG_VIEW_CONTAINER_ID), GarageUpgradePartPopupFragment.newInstance(ev.car, ev.part), GarageUpgradePartPopupFragment.TAG).addToBackStack(null).commit();
    }

    @Subscribe
    public void onDisplayCrates(DisplayCratesEvent e) {
        // No tag check here either, so each event adds another crates screen.
        getFragmentManager().beginTransaction().add(getArguments().getInt(ARG_VIEW_CONTAINER_ID), GarageCratesFragment.newInstance(), GarageCratesFragment.TAG).addToBackStack(null).commit();
    }

    @Subscribe
    public void onDisplayGarageCustomizationEvent(DisplayGarageCustomizationEvent ev) {
        // Passes currentCar as it is at this moment, which is null if no car has loaded since the
        // last pause. The customization screen gets garage_base_container as its own container id.
        getFragmentManager().beginTransaction().add(getArguments().getInt(ARG_VIEW_CONTAINER_ID), GarageCustomizationFragment.newInstance(R.id.garage_base_container, ev.nextEvent, currentCar), GarageCustomizationFragment.TAG).addToBackStack(null).commit();
    }

    @Subscribe
    public void onDisplayGarageInventorySelect(DisplayGarageInventorySelectEvent ev) {
        // The car and category come from the event rather than from the current car, and no tag
        // check prevents stacking.
        getFragmentManager().beginTransaction().add(getArguments().getInt(ARG_VIEW_CONTAINER_ID), GarageInventoryPartSelectFragment.newInstance(ev.car, ev.categoryId), GarageInventoryPartSelectFragment.TAG).addToBackStack(null).commit();
    }
}
