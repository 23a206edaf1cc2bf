/*
 * Shows the action buttons laid over the garage and keeps them in step with the currently selected
 * car. A CarsEvent sets currentCar and currentCarType, and the new part counts then decide whether
 * the plain upgrade button or the notify variant with a numeric badge is visible. Button taps post
 * navigation events that carry the current car's id, or open the car selection dialog.
 * TutorialStateEvent drives two animated tutorial arrows, which onPause tears down.
 */
package ata.stingray.app.fragments.garage;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import ata.apekit.base.BaseFragment;
import ata.stingray.R;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.DisplayNosRefillEvent;
import ata.stingray.core.events.client.NewCarPartCountsEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageCustomizationEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageUpgradeEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.services.CarPartManager;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.widget.StyledTextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class GarageButtonsFragment extends BaseFragment {
    public static final String TAG = GarageButtonsFragment.class.getCanonicalName();

    public static final String ARG_CAR_TYPE = "arg_car_type";
    public static final String ARG_CAR = "arg_car";

    @Inject StingrayTechTree stingrayTechTree;
    @Inject CarPartManager carPartManager;
    @Inject DateManager dateManager;

    @InjectView(R.id.garage_buttons_choose_car) Button chooseCarButton;
    @InjectView(R.id.garage_buttons_upgrade) ImageButton upgradeButton;
    @InjectView(R.id.garage_buttons_upgrade_notify) ImageButton upgradeNotifyButton;
    @InjectView(R.id.garage_buttons_customize) ImageButton dynoTestButton;
    @InjectView(R.id.garage_upgrades_badge) StyledTextView upgradeBadge;
    @InjectView(R.id.garage_cars_badge) StyledTextView carsBadge;

    @InjectView(R.id.garage_buttons_upgrade_tutorial_arrow) ImageView upgradeTutorialArrow;
    @InjectView(R.id.garage_buttons_upgrade_customize_arrow) ImageView customizeTutorialArrow;

    private TutorialArrowAnimator upgradeArrowAnimator;
    private TutorialArrowAnimator customizeArrowAnimator;

    private SparseArray<Car> cars;
    /**
     * Holds the latest part counts, so a later car change can update the badge without waiting for
     * a new count event.
     */
    private NewCarPartCountsEvent newCarPartCountsEvent;

    /**
     * Set only from a CarsEvent, and null until the first one arrives.
     */
    protected CarType currentCarType;
    protected Car currentCar;

    protected Handler handler = new Handler();

    public GarageButtonsFragment() {
    }

    public static GarageButtonsFragment newInstance() {
        Bundle args = new Bundle();
        GarageButtonsFragment fragment = new GarageButtonsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_buttons, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);

        // The upgrade arrow starts hidden until a tutorial state asks for it.
        upgradeButton.setEnabled(true);
        upgradeTutorialArrow.setVisibility(View.GONE);

        // The NOS refill screen refills the car shown in the garage.
        view.findViewById(R.id.garage_buttons_nos_refill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on a CarsEvent having set currentCar before the tap.
                bus.post(new DisplayNosRefillEvent(currentCar.id));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending runnable and message on this handler.
        handler.removeCallbacksAndMessages(null);

        // Animators are cleaned up and dropped, so onTutorialStateEvent builds fresh ones after
        // the next resume.
        if (upgradeArrowAnimator != null) {
            upgradeArrowAnimator.cleanup();
            upgradeArrowAnimator = null;
        }
        if (customizeArrowAnimator != null) {
            customizeArrowAnimator.cleanup();
            customizeArrowAnimator = null;
        }
    }

    @OnClick({R.id.garage_buttons_upgrade, R.id.garage_buttons_upgrade_notify})
    public void displayUpgradeFragment() {
        bus.post(new DisplayGarageUpgradeEvent(currentCar.id));
    }

    @Subscribe
    public void onCarsUpdate(CarsEvent ev) {
        if (ev.cars != null) {
            // Compared by reference: only a different Car object reloads the type and refreshes
            // the badges here.
            if (currentCar == null || currentCar != ev.getCurrentCar()) {
                currentCar = ev.getCurrentCar();

                // Assumes ev.getCurrentCar() is non-null whenever ev.cars is.
                currentCarType = stingrayTechTree.getCarType(currentCar.typeId);

                updateCarPartCounts();
            }

            cars = ev.cars;

            // Counts are then pulled from carPartManager and sent through the same handler as
            // bus-delivered counts, so the badges refresh on every cars update.
            onNewCarPartCountsEvent(carPartManager.produceNewPartCounts());
        }
    }

    @Subscribe
    public void onNewCarPartCountsEvent(NewCarPartCountsEvent ev) {
        newCarPartCountsEvent = ev;

        updateCarPartCounts();
    }

    private void updateCarPartCounts() {
        // Does nothing until both a count event and a current car exist.
        if (newCarPartCountsEvent != null && currentCar != null) {

            // Example: a total of 3 new parts shows the notify button and a badge reading 3, with
            // the plain button hidden; a total of 0 reverses this and hides the badge.
            if (newCarPartCountsEvent.getTotalCount(currentCar.id) > 0) {
                upgradeNotifyButton.setVisibility(View.VISIBLE);
                upgradeButton.setVisibility(View.INVISIBLE);
                upgradeBadge.setVisibility(View.VISIBLE);
                upgradeBadge.setText(Integer.toString(newCarPartCountsEvent.getTotalCount(currentCar.id)));
            } else {
                upgradeNotifyButton.setVisibility(View.INVISIBLE);
                upgradeButton.setVisibility(View.VISIBLE);
                upgradeBadge.setVisibility(View.INVISIBLE);
            }

            // The cars badge is hidden in both cases.
            carsBadge.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick(R.id.garage_buttons_choose_car)
    public void onChooseCar() {
        // The tag lookup stops repeated taps from stacking a second selection dialog.
        if (getFragmentManager().findFragmentByTag(CarSelectDialogFragment.TAG) == null) {
            CarSelectDialogFragment carSelectDialogFragment =
                    CarSelectDialogFragment.newInstance(currentCarType);
            carSelectDialogFragment.show(getFragmentManager(), CarSelectDialogFragment.TAG);
        }
    }

    @OnClick(R.id.garage_buttons_customize)
    public void onCustomize() {
        bus.post(new DisplayGarageCustomizationEvent());
    }

    @Subscribe
    public void onTutorialStateEvent(TutorialStateEvent ev) {
        // Show/hide Tutorial Arrows
        // Upgrade Arrow
        upgradeTutorialArrow.setVisibility(View.GONE);
        // Each arrow is set GONE first. Its animator is created the first time it is needed and
        // shows the arrow only while the matching tutorial flag is true; otherwise an existing
        // animator hides it.
        if(ev.getFirstActionBoolData("highlight_garage_upgrade")) {
            if (upgradeArrowAnimator == null) {
                upgradeArrowAnimator = new TutorialArrowAnimator(upgradeTutorialArrow);
            }
            upgradeArrowAnimator.showArrow(true);
        } else if(upgradeArrowAnimator != null) {
            upgradeArrowAnimator.showArrow(false);
        }

        // Customize Arrow
        customizeTutorialArrow.setVisibility(View.GONE);
        if(ev.getFirstActionBoolData("highlight_garage_customize")) {
            if (customizeArrowAnimator == null) {
                customizeArrowAnimator = new TutorialArrowAnimator(customizeTutorialArrow);
            }
            customizeArrowAnimator.showArrow(true);
        } else if(customizeArrowAnimator != null) {
            customizeArrowAnimator.showArrow(false);
        }

    }
}
