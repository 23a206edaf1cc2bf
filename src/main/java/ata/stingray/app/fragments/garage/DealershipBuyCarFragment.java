/*
 * Lets the user browse the car types from the tech tree that carry a cash or premium price, in
 * sortRank order, and buy the one shown with cash, premium currency or a free promo. Bus events
 * supply the owned cars, crates, unlocked cities and promo ids, and these are kept in fields.
 * loadCarType then reads those fields to fill the stats, buy buttons, crate text and promo banner
 * for the selected car, and tells the garage which car is shown. onViewCreated builds the car
 * list, and onResume then picks a car. The crates, cities and carPromos fields are dereferenced
 * without null checks, so their events must arrive before the first load. Each purchase button
 * calls stingrayClient.buyCar, and the BuyCarEvent reply comes back through onBuyCar, which
 * refreshes the screen.
 */
package ata.stingray.app.fragments.garage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.base.BaseFragment;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.fragments.common.StoreFragment;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.CratesEvent;
import ata.stingray.core.events.client.DisplayConfirmationEvent;
import ata.stingray.core.events.client.DisplayInsufficientFundsEvent;
import ata.stingray.core.events.client.GarageChangeCarEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.UnlockedCarPromosEvent;
import ata.stingray.core.events.client.UnlockedCitiesEvent;
import ata.stingray.core.events.client.UpdateCurrentCarEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEffectEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEvent;
import ata.stingray.core.events.server.car.BuyCarEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.CarStatsMaxConfig;
import ata.stingray.core.resources.Crate;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.util.CurrencyFormatter;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.CarStatBarView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Used to buy cars. The layout of this fragment will change dependent on whether the car is owned, locked,
 * free or available for purchase.
 */
public class DealershipBuyCarFragment extends BaseFragment {

  public static final String TAG = DealershipBuyCarFragment.class.getCanonicalName();

  public static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";
  /**
   * onResume reads this key as the city whose unlockable car should be shown first.
   */
  public static final String ARG_CITY_ID = "arg_city_id";

  @Inject AccountStore accountStore;
  @Inject ApeAssetManager apeAssetManager;
  @Inject CallbackCreator cbCreator;
  @Inject StingrayClient stingrayClient;
  @Inject StingrayTechTree techTree;

  // various views
  @InjectView(R.id.dealership_buycar_info_container) View infoContainer;
  @InjectView(R.id.dealership_buycar_car_stats_container) View carStatsContainer;
  @InjectView(R.id.car_stat_bar_vertical_power) CarStatBarView horsepowerBar;
  @InjectView(R.id.car_stat_bar_vertical_braking) CarStatBarView brakingDistanceBar;
  @InjectView(R.id.car_stat_bar_vertical_weight) CarStatBarView weightBar;
  @InjectView(R.id.car_stat_bar_vertical_skidpad) CarStatBarView skidpadBar;
  @InjectView(R.id.car_stat_vertical_description) CarDescriptionView carDescription;
  @InjectView(R.id.dealership_buycar_crate) LinearLayout crateContainer;
  @InjectView(R.id.dealership_buycar_crate_text) TextView crateText;
  @InjectView(R.id.dealership_buycar_buttons_container) LinearLayout buttonsContainer;
  @InjectView(R.id.dealership_buycar_cash_btn) Button buyCashButton;
  @InjectView(R.id.dealership_buycar_premium_btn) Button buyPremiumButton;
  @InjectView(R.id.dealership_car_cash_cost) TextView buyCashCost;
  @InjectView(R.id.dealership_buycar_premium_cost) TextView buyPremiumCost;
  @InjectView(R.id.dealership_buycar_buy_buttons) LinearLayout buyButtons;
  @InjectView(R.id.dealership_buycar_locked_hint) TextView lockedHint;
  @InjectView(R.id.dealership_buycar_free) LinearLayout freeButtons;
  @InjectView(R.id.dealership_buycar_free_earned) TextView freeEarned;
  @InjectView(R.id.dealership_buycar_free_choose) TextView freeChoose;
  @InjectView(R.id.dealership_buycar_free_button) Button freeBuyButton;
  @InjectView(R.id.dealership_buycar_alert) LinearLayout alert;
  @InjectView(R.id.dealership_buycar_alert_icon) ImageView alertIcon;
  @InjectView(R.id.dealership_buycar_alert_text) TextView alertText;
  @InjectView(R.id.dealership_buycar_left_arrow_btn) ImageButton leftBtn;
  @InjectView(R.id.dealership_buycar_right_arrow_btn) ImageButton rightBtn;
  @InjectView(R.id.dealership_buycar_locked_mask) ImageView lockView;
  @InjectView(R.id.dealership_buycar_no_available_cars) TextView noAvailableCarsText;
  @InjectView(R.id.dealership_buycar_free_banner) ImageView freeBanner;

  // server responses
  private SparseArray<Crate> crates;
  /**
   * Keyed by city id. A car counts as locked when there is no entry for its unlockCity.
   */
  private SparseArray<List<Integer>> cities;
  /**
   * Ids of the car types that are currently free. Its size is also shown in the free-choice text.
   */
  private List<Integer> carPromos;

  // assorted data
  private ArrayList<CarType> availableCarTypes = new ArrayList<>();
  /**
   * Keyed by car type id, so updateBuyButtons can check ownership with one containsKey call.
   */
  private HashMap<Integer, Car> ownedCars = new HashMap<>();
  /**
   * Null until the first load. It outlives the view, so onResume can restore the last selection
   * after the view is recreated.
   */
  private CarType currentCarType;


  public static DealershipBuyCarFragment newInstance(int viewContainerId, int cityId) {
    Bundle args = new Bundle();
    args.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
    args.putInt(ARG_CITY_ID, cityId);
    DealershipBuyCarFragment fragment = new DealershipBuyCarFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_dealership_buycar, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Binding has to come first, because displayNothingAvailable and every later loadCarType write
    // to the injected views.
    Views.inject(this, view);

    // build the list of available cars for browsing
    buildAvailableCars();
    // With an empty list, onResume never calls loadCarType, so only the no-cars text stays
    // visible.
    if (availableCarTypes.size() == 0) {
      // if there are no available cars to buy hide everything and display text saying so
      displayNothingAvailable();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    startSlideInAnimation();

    // update the view on resume if it doesn't have data
    if (currentCarType == null) {
      // see if the arguments ask for a car of a specific city
      int cityId = getArguments().getInt(ARG_CITY_ID);
      if (availableCarTypes.size() > 0) {
        // look to see if we're trying to view a specific unlock city car
        for (CarType carType : availableCarTypes) {
          // For example, with cityId 4 and sorted cars whose unlockCity values are 2, 4 and 4, the
          // first car with city 4 is loaded.
          if (carType.unlockCity == cityId) {
            // found a car in the city we're unlocking, load it up
            loadCarType(carType);
            return;
          }
        }
        // otherwise fall back to the first car available
        loadCarType(availableCarTypes.get(0));
      }
    } else {
      // resetting to last selected car
      loadCarType(currentCarType);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Subscribe
  public void onBuyCar(BuyCarEvent ev) {
    // Only network errors produce a toast. Any other error leaves the screen as it was.
    if (ev.error != null) {
      // if the server couldn't be reached, tell the user
      if (ev.error.isNetworkError()) {
        bus.post(new ToastEvent(getResources().getString(R.string.error_no_connection)));
      }
    } else {
      // purchase succeeded notify the garage for display
      bus.post(new UpdateCurrentCarEvent(ev.cars.get(0).id));
      loadCarType(currentCarType);
      alert.setVisibility(View.VISIBLE);
      // The purchase effect is chained so it plays after the garage shows the new car.
      bus.post(new DisplayGarageEvent(ev.cars.get(0).id).chain(
        new DisplayGarageEffectEvent(DisplayGarageEffectEvent.Effect.PURCHASE)));
    }
  }

  @Subscribe
  public void onCarsEvent(CarsEvent ev) {
    // A null car list keeps the previous map. The map is keyed by typeId, so if two owned cars
    // share a type, the one later in the SparseArray wins.
    if (ev.cars != null) {
      ownedCars.clear();
      for (int i = 0; i < ev.cars.size(); ++i) {
        Car ownedCar = ev.cars.valueAt(i);
        ownedCars.put(ownedCar.typeId, ownedCar);
      }
    }
  }

  @Subscribe
  public void onCratesEvent(CratesEvent ev) {
    // Like the two handlers below, this only swaps the stored reference. The screen reflects the
    // new data at the next loadCarType.
    crates = ev.crates;
  }

  @Subscribe
  public void onCitiesEvent(UnlockedCitiesEvent ev) {
    cities = ev.unlockedCities;
  }

  @Subscribe
  public void onCarPromos(UnlockedCarPromosEvent ev) {
    carPromos = ev.cars;
  }

  @OnClick(R.id.dealership_buycar_free_button)
  public void onBuyCarFree() {
    // The runnable reads currentCarType when the user confirms, not when the dialog was posted.
    bus.post(new DisplayConfirmationEvent(getString(R.string.dealership_buycar_free_confirm, currentCarType.model), new Runnable() {
      @Override
      public void run() {
        stingrayClient.buyCar(currentCarType.id, cbCreator.forEvent(BuyCarEvent.class, true));
      }
    }));
  }

  @OnClick(R.id.dealership_buycar_cash_btn)
  public void onBuyCarCash() {
    // For example, a cost of 5000 with 3200 cash posts a shortfall of 1800 on the CASH store page.
    // With 5000 or more cash, the purchase request is sent.
    if (currentCarType.cost > accountStore.bankAccount.cash) {
      bus.post(new DisplayInsufficientFundsEvent(StoreFragment.StoreState.CASH,
        (int) (currentCarType.cost - accountStore.bankAccount.cash)));
    } else {
      stingrayClient.buyCar(currentCarType.id, cbCreator.forEvent(BuyCarEvent.class, true));
    }
  }

  @OnClick(R.id.dealership_buycar_premium_btn)
  public void onBuyCarPremium() {
    // Same check as the cash purchase, but against the premium balance and the PREMIUM store page.
    if (currentCarType.premiumCost > accountStore.bankAccount.premium) {
      bus.post(new DisplayInsufficientFundsEvent(StoreFragment.StoreState.PREMIUM,
        (int) (currentCarType.premiumCost - accountStore.bankAccount.premium)));
    } else {
      stingrayClient.buyCar(currentCarType.id, cbCreator.forEvent(BuyCarEvent.class, true));
    }
  }

  @OnClick(R.id.dealership_buycar_left_arrow_btn)
  public void onChangeCarLeft() {
    // With one or no cars there is nothing to switch to. With three cars and index 0 selected, -1
    // wraps to 2. If currentCarType is not in the list, indexOf gives -1, and -2 also wraps to the
    // last car.
    if (availableCarTypes.size() > 1) {
      int index = availableCarTypes.indexOf(currentCarType) - 1;
      if (index < 0) {
        index = availableCarTypes.size() - 1;
      }
      loadCarType(availableCarTypes.get(index));
    }
  }

  @OnClick(R.id.dealership_buycar_right_arrow_btn)
  public void onChangeCarRight() {
    if (availableCarTypes.size() > 1) {
      // With three cars and index 2 selected, 3 is past the end and wraps to 0. A car missing from
      // the list gives -1 + 1, which selects index 0.
      int index = availableCarTypes.indexOf(currentCarType) + 1;
      if (index > availableCarTypes.size() - 1) {
        index = 0;
      }
      loadCarType(availableCarTypes.get(index));
    }
  }

  private void loadCarType(CarType carType) {
    // Set first, because every helper below reads currentCarType rather than the parameter.
    currentCarType = carType;
    carDescription.setCarType(carType);
    carDescription.setPP(carType.performanceRating);
    updateStats(currentCarType.baseStats);
    updateBuyButtons();
    updateCrates();
    updatePromo();
    bus.post(new GarageChangeCarEvent(carType));
  }

  @SuppressWarnings("ConstantConditions")
  private void updatePromo() {
    // When the car is a promo, the banner slides from one width to the right back to 0. Otherwise
    // it slides out by one width. The visibility checks keep a banner that is already shown, or
    // already hidden, from animating again.
    if (carPromos.contains(currentCarType.id)) {
      if (freeBanner.getVisibility() != View.VISIBLE) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(freeBanner, "translationX", freeBanner.getWidth(), 0);
        animator.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationStart(Animator animation) {
            // Made visible as the slide-in starts, and hidden only after the slide-out ends, so
            // the banner can be seen during both movements.
            freeBanner.setVisibility(View.VISIBLE);
          }
        });
        animator.start();
      }
    } else {
      if (freeBanner.getVisibility() == View.VISIBLE) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(freeBanner, "translationX", 0, freeBanner.getWidth());
        animator.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            freeBanner.setVisibility(View.GONE);
          }
        });
        animator.start();
      }
    }
  }

  @SuppressWarnings("ConstantConditions")
  private void updateBuyButtons() {
    // The branches are checked in order: owned, then locked, then free, then for sale. A car that
    // is both owned and a promo therefore shows the owned state.
    final boolean owned = ownedCars.containsKey(currentCarType.id);
    final boolean locked = cities.get(currentCarType.unlockCity) == null;
    final boolean free = carPromos.contains(currentCarType.id);
    if (owned) { // automobile already owned
      alert.setVisibility(View.VISIBLE);
      alertText.setText(getResources().getString(R.string.dealership_buycar_alert_owned_text));
      alertIcon.setImageDrawable(getResources().getDrawable(R.drawable.garage_buy_car_checkmark));
      buyButtons.setVisibility(View.INVISIBLE);
      buyPremiumButton.setEnabled(false);
      buyCashButton.setEnabled(false);
      freeButtons.setVisibility(View.GONE);
      lockedHint.setVisibility(View.VISIBLE);
      lockView.setVisibility(View.INVISIBLE);
      lockedHint.setText(getResources().getText(R.string.dealership_buycar_hint_owned_text));
      lockedHint.setTextColor(getResources().getColor(R.color.stingray_green));
    } else if (locked) {
      // automobile is locked by city gating
      alert.setVisibility(View.VISIBLE);
      alertText.setText(getResources().getString(R.string.dealership_buycar_alert_locked_text));
      alertIcon.setImageDrawable(getResources().getDrawable(R.drawable.garage_buy_car_lock_icon));
      buyButtons.setVisibility(View.INVISIBLE);
      buyPremiumButton.setEnabled(false);
      buyCashButton.setEnabled(false);
      freeButtons.setVisibility(View.GONE);
      lockView.setVisibility(View.VISIBLE);
      lockedHint.setVisibility(View.VISIBLE);
      // check if the actual city is loaded
      if (techTree.getCity(currentCarType.unlockCity) != null) {
        // if the city exists display the unlock text
        lockedHint.setText(String.format(getResources().getString(R.string.dealership_buycar_hint_normal_text),
          techTree.getCity(currentCarType.unlockCity).name));
      } else {
        // if the city doesn't exist yet display a hint saying its coming soon
        lockedHint.setText(getResources().getString(R.string.dealership_buycar_hint_coming_soon_text));
      }
      lockedHint.setTextColor(getResources().getColor(R.color.stingray_red));
    } else if (free) {
      // automobile is unowned, unlocked and currently free
      alert.setVisibility(View.GONE);
      buyButtons.setVisibility(View.INVISIBLE);
      buyPremiumButton.setEnabled(false);
      buyCashButton.setEnabled(false);
      freeButtons.setVisibility(View.VISIBLE);
      lockView.setVisibility(View.INVISIBLE);
      lockedHint.setVisibility(View.INVISIBLE);
      // Both texts get a fixed count of 1. The choose text also gets the promo count, so 3 promos
      // give the values 1 and 3.
      freeEarned.setText(Html.fromHtml(getString(R.string.dealership_buycar_free_earned, Integer.toString(1))));
      freeChoose.setText(Html.fromHtml(
        getString(R.string.dealership_buycar_free_choose, Integer.toString(1), Integer.toString(carPromos.size()))));
    } else { // automobile is unowned, unlocked and currently for purchase
      alert.setVisibility(View.INVISIBLE);
      buyButtons.setVisibility(View.VISIBLE);
      buyPremiumButton.setEnabled(true);
      buyCashButton.setEnabled(true);
      freeButtons.setVisibility(View.GONE);
      lockView.setVisibility(View.INVISIBLE);
      lockedHint.setVisibility(View.INVISIBLE);
      buyCashButton.setVisibility(View.VISIBLE);
      buyCashCost.setVisibility(View.VISIBLE);
      buyCashCost.setText(CurrencyFormatter.format(currentCarType.cost));
      buyPremiumButton.setVisibility(View.VISIBLE);
      buyPremiumCost.setVisibility(View.VISIBLE);
      buyPremiumCost.setText(CurrencyFormatter.format(currentCarType.premiumCost));
      // a zero cost means the car can't be bought with that currency
      if (currentCarType.cost == 0) {
        buyCashButton.setEnabled(false);
        buyCashCost.setText(getResources().getString(R.string.not_applicable));
      } else {
        buyCashButton.setEnabled(true);
      }
      if (currentCarType.premiumCost == 0) {
        buyPremiumButton.setEnabled(false);
        buyPremiumCost.setText(getResources().getString(R.string.not_applicable));
      } else {
        buyPremiumButton.setEnabled(true);
      }
    }
  }

  private void updateStats(CarStats stats) {
    // Each bar is given the car's formatted label, its raw value and the maximum for that stat,
    // read through the asset manager.
    CarStatsMaxConfig maxCarStats = CarStats.getStatMaximums(apeAssetManager);
    CarStatBarView.CarStatBarViewData horsepowerData = new CarStatBarView.CarStatBarViewData();
    horsepowerData.valueLabel = stats.getPower();
    horsepowerData.carStat = stats.power;
    horsepowerData.statMax = maxCarStats.power;
    horsepowerBar.setData(horsepowerData);

    CarStatBarView.CarStatBarViewData brakingDistanceData = new CarStatBarView.CarStatBarViewData();
    brakingDistanceData.valueLabel = stats.getBrakingDistance();
    brakingDistanceData.carStat = stats.brakingDistance;
    brakingDistanceData.statMax = maxCarStats.brakingDistance;
    brakingDistanceBar.setData(brakingDistanceData);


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

  private void buildAvailableCars() {
    // A fresh list replaces the old one, so calling this again does not add duplicates.
    availableCarTypes = new ArrayList<>();
    HashMap<Integer, CarType> carTypesMap = techTree.getCars();
    for (CarType carType : carTypesMap.values()) {
      // skip cars that don't have a price
      if (carType.cost != 0 || carType.premiumCost != 0) {
        availableCarTypes.add(carType);
      }
    }
    Collections.sort(availableCarTypes, new Comparator<CarType>() {
      @Override
      public int compare(CarType car1, CarType car2) {
        // The sort is ascending by sortRank, so ranks 3, 1 and 2 come out as 1, 2 and 3.
        return car1.sortRank - car2.sortRank;
      }
    });
  }

  private void updateCrates() {
    // Hidden first so that a car with no crates does not keep showing the previous car's crate
    // count. It is shown again only when the count is above 0.
    crateContainer.setVisibility(View.INVISIBLE);
    @SuppressWarnings("ConstantConditions")
    Crate crate = crates.get(currentCarType.id);
    if (crate != null && crate.count > 0) {
      crateContainer.setVisibility(View.VISIBLE);
      String crateFormat = getResources().getString(R.string.dealership_buycar_crate_format);
      crateText.setText(String.format(crateFormat, Integer.toString(crate.count)));
    }
  }

  private void displayNothingAvailable() {
    // Hides the navigation and info panels and shows only the no-cars message.
    crateContainer.setVisibility(View.INVISIBLE);
    leftBtn.setVisibility(View.INVISIBLE);
    rightBtn.setVisibility(View.INVISIBLE);
    infoContainer.setVisibility(View.INVISIBLE);
    noAvailableCarsText.setVisibility(View.VISIBLE);
  }

  private void startSlideInAnimation() {
    // The button panel starts 1000 px to the right and the stats panel 1000 px to the left. The
    // slide to 0 uses the animators' default duration.
    AnimatorSet slideIn = new AnimatorSet();
    slideIn.playTogether(
      ObjectAnimator.ofFloat(buttonsContainer, "translationX", 1000, 0),
      ObjectAnimator.ofFloat(carStatsContainer, "translationX", -1000, 0));

    AnimatorSet hesitate = new AnimatorSet();
    // Each panel holds its offscreen position for 1000 ms, so both stay out of view before slideIn
    // starts.
    hesitate.playTogether(
      ObjectAnimator.ofFloat(buttonsContainer, "translationX", 1000, 1000),
      ObjectAnimator.ofFloat(carStatsContainer, "translationX", -1000, -1000));
    hesitate.setDuration(1000);

    AnimatorSet finalAnimator = new AnimatorSet();
    // This runs on every onResume, so the panels slide in again each time the fragment returns.
    finalAnimator.playSequentially(hesitate, slideIn);
    finalAnimator.start();
  }
}
