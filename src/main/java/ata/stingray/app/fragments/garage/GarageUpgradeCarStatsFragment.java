/*
 * Shows the selected car's power, braking distance, weight and skidpad as bars, optionally with
 * the change a candidate part would cause. The car id comes from the fragment arguments. Each
 * CarsEvent supplies the car and triggers a redraw with the last part passed in. updateCarStats
 * asks StatsSimulator for the car's stats with the part fitted and subtracts the current aggregate
 * stats to get each delta. Each bar then receives its current value, the delta and a maximum from
 * CarStats.getStatMaximums.
 */
package ata.stingray.app.fragments.garage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.base.BaseFragment;
import ata.stingray.R;
import ata.stingray.core.StatsSimulator;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.CarStatsMaxConfig;
import ata.stingray.core.resources.IDisplayableCarPart;
import ata.stingray.core.resources.PartStats;
import ata.stingray.widget.CarStatBarView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

public class GarageUpgradeCarStatsFragment extends BaseFragment {
    public static final String ARG_CAR_ID = "arg_car_id";
    public static final String TAG = GarageUpgradeCarStatsFragment.class.getCanonicalName();

    @Inject StatsSimulator statsSimulator;
    @Inject ApeAssetManager apeAssetManager;

    @InjectView(R.id.garage_upgrade_car_stats_container) View container;
    @InjectView(R.id.car_stat_bar_power) CarStatBarView horsepowerBar;
    @InjectView(R.id.car_stat_bar_braking_distance) CarStatBarView brakingDistanceBar;
    @InjectView(R.id.car_stat_bar_weight) CarStatBarView weightBar;
    @InjectView(R.id.car_stat_bar_skidpad) CarStatBarView skidpadBar;

    /**
     * Left at 0 when the fragment has no arguments.
     */
    protected int currentCarId;
    /**
     * Null until a CarsEvent contains currentCarId. It is also null again if a later event lacks
     * that id.
     */
    @Nullable protected Car currentCar;
    /**
     * Remembered so that each later CarsEvent redraws the same comparison.
     */
    @Nullable protected IDisplayableCarPart currentPart;

    public static GarageUpgradeCarStatsFragment newInstance(int carId) {
        Bundle args = new Bundle();
        args.putInt(GarageUpgradeCarStatsFragment.ARG_CAR_ID, carId);

        GarageUpgradeCarStatsFragment fragment = new GarageUpgradeCarStatsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.currentCarId = getArguments().getInt(ARG_CAR_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_upgrade_car_stats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Views.inject(this, view);
    }

    @Subscribe
    public void onCars(CarsEvent event) {
        if (event.cars != null) {
            // If the car is missing from the event, the bars keep whatever they last showed.
            this.currentCar = event.cars.get(this.currentCarId);
            if (this.currentCar != null) {
                this.updateCarStats(this.currentPart);
            }
        }
    }

    public void updateCarStats(IDisplayableCarPart part) {
        // Stored even before the car is known, so the comparison appears as soon as a CarsEvent
        // delivers the car.
        this.currentPart = part;

        if (this.currentCar != null) {
            boolean comparing = false;
            PartStats newStats = null;
            // A null part means no comparison, so every delta is 0.
            if (part != null)  {
                comparing = true;
                // newStats holds the whole car's stats with the part fitted, not the part's own
                // stats.
                newStats = this.statsSimulator.getCarStatsWithUserPart(this.currentCar, part);
            }

            CarStatsMaxConfig limitStats = CarStats.getStatMaximums(this.apeAssetManager);

            CarStatBarView.CarStatBarViewData horsepowerData = new CarStatBarView.CarStatBarViewData();
            horsepowerData.valueLabel = this.currentCar.aggregateStats.getPower();
            horsepowerData.carStat = this.currentCar.aggregateStats.power;
            // Delta is the new stat minus the current one. Example: 300 with the part against 280
            // now gives a delta of 20, and the label is built from that value.
            horsepowerData.deltaStat = comparing ? newStats.power - this.currentCar.aggregateStats.power : 0;
            // The int cast drops any fraction from the label only; deltaStat keeps the full value.
            horsepowerData.deltaLabel = CarStats.formatPower((int)horsepowerData.deltaStat);
            horsepowerData.statMax = limitStats.power;
            this.horsepowerBar.setData(horsepowerData);

            CarStatBarView.CarStatBarViewData brakingDistanceData = new CarStatBarView.CarStatBarViewData();
            brakingDistanceData.valueLabel = this.currentCar.aggregateStats.getBrakingDistance();
            brakingDistanceData.carStat = this.currentCar.aggregateStats.brakingDistance;
            brakingDistanceData.deltaStat = comparing ? newStats.brakingDistance - this.currentCar.aggregateStats.brakingDistance : 0;
            brakingDistanceData.deltaLabel = CarStats.formatBrakingDistance((int)brakingDistanceData.deltaStat);
            brakingDistanceData.statMax = limitStats.brakingDistance;
            this.brakingDistanceBar.setData(brakingDistanceData);

            CarStatBarView.CarStatBarViewData weightData = new CarStatBarView.CarStatBarViewData();
            weightData.valueLabel = this.currentCar.aggregateStats.getWeight();
            weightData.carStat = this.currentCar.aggregateStats.weight;
            weightData.deltaStat = comparing ? newStats.weight - this.currentCar.aggregateStats.weight : 0;
            weightData.deltaLabel = CarStats.formatWeight((int)weightData.deltaStat);
            weightData.statMax = limitStats.weight;
            this.weightBar.setData(weightData);

            CarStatBarView.CarStatBarViewData skidPadData = new CarStatBarView.CarStatBarViewData();
            skidPadData.valueLabel = this.currentCar.aggregateStats.getSkidpad();
            skidPadData.carStat = this.currentCar.aggregateStats.skidpad;
            skidPadData.deltaStat = comparing ? newStats.skidpad - this.currentCar.aggregateStats.skidpad : 0;
            // Unlike the other three bars, skidpad's delta is formatted without an int cast, so
            // its fraction reaches the label.
            skidPadData.deltaLabel = CarStats.formatSkidpad(skidPadData.deltaStat);
            skidPadData.statMax = limitStats.skidpad;
            this.skidpadBar.setData(skidPadData);

            double score = horsepowerData.deltaStat + brakingDistanceData.deltaStat + weightData.deltaStat + skidPadData.deltaStat;
        }
    }

    private void animateUpgrade() {
        this.container.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.car_stats_patterned_diagonal_yellow));
    }

    private void animateDowngrade() {
        this.container.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.car_stats_patterned_diagonal_red));
    }

    private void animateNoChange() {
        this.container.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.box_patterned_diagonal));
    }
}
