/*
 * Shows six upgrade categories for one car, each with a button, a new-part count badge and a
 * countdown badge for parts under construction, plus a car image and a tutorial arrow. The car id
 * reaches onCreate through the arguments bundle that newInstance builds. onViewCreated binds the
 * views, groups them into maps keyed by category name, and wires clicks that post navigation
 * events on the bus. Bus subscribers update the count badges, cache the latest construction event
 * and start a once-per-second Handler countdown that redraws the timer badges, and load the car
 * bitmap. onPause tears these down, and later events rebuild them.
 */
package ata.stingray.app.fragments.garage;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.DisplayLoadingEvent;
import ata.stingray.R;
import ata.stingray.core.CarBitmapConfig;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.NewCarPartCountsEvent;
import ata.stingray.core.events.client.PartsUnderConstructionEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UpdateStatusBarTitleEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageInventoryEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageUpgradePartsEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.util.ViewOnTouchSoundEventListener;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * UI fragment presenting top level view to player to choose category of part
 * they may wish to modify to their car. Sending the user to a sub level for the
 * new parts for that category.
 */
public class GarageUpgradeCategoriesFragment extends BaseFragment {
  public static final String TAG = GarageUpgradeCategoriesFragment.class.getCanonicalName();
  public static final String ARG_CAR_ID = "arg_car_id";

  /**
   * The keys are the category names passed to the event queries (getTotalCount,
   * getPartsUnderConstructionCount, getLowestTimeToCompletion), so they must match the names those
   * events use.
   */
  private HashMap<String, TextView> categoryBadgeMap = new HashMap<String, TextView>();
  /**
   * The values are TextViews held as View. updateView casts them back to TextView.
   */
  private HashMap<String, View> categoryTimerBadgeMap = new HashMap<String, View>();
  private HashMap<String, ImageButton> categoryButtonMap = new HashMap<String, ImageButton>();
  @InjectView(R.id.garage_upgrade_category_engine_btn)
  ImageButton engineButton;
  @InjectView(R.id.garage_upgrade_category_exhaust_btn)
  ImageButton exhaustButton;
  @InjectView(R.id.garage_upgrade_category_handling_btn)
  ImageButton handlingButton;
  @InjectView(R.id.garage_upgrade_category_drivetrain_btn)
  ImageButton drivetrainButton;
  @InjectView(R.id.garage_upgrade_category_body_btn)
  ImageButton bodyButton;
  @InjectView(R.id.garage_upgrade_category_tires_btn)
  ImageButton tiresButton;
  @InjectView(R.id.garage_upgrade_category_inventory)
  View bottomButton;
  @InjectView(R.id.garage_upgrade_category_engine_badge)
  TextView engineBadge;
  @InjectView(R.id.garage_upgrade_category_exhaust_badge)
  TextView exhaustBadge;
  @InjectView(R.id.garage_upgrade_category_handling_badge)
  TextView handlingBadge;
  @InjectView(R.id.garage_upgrade_category_drivetrain_badge)
  TextView drivetrainBadge;
  @InjectView(R.id.garage_upgrade_category_body_badge)
  TextView bodyBadge;
  @InjectView(R.id.garage_upgrade_category_tires_badge)
  TextView tiresBadge;
  @InjectView(R.id.garage_upgrade_category_engine_timer_badge)
  TextView engineTimerBadge;
  @InjectView(R.id.garage_upgrade_category_exhaust_timer_badge)
  TextView exhaustTimerBadge;
  @InjectView(R.id.garage_upgrade_category_handling_timer_badge)
  TextView handlingTimerBadge;
  @InjectView(R.id.garage_upgrade_category_drivetrain_timer_badge)
  TextView drivetrainTimerBadge;
  @InjectView(R.id.garage_upgrade_category_body_timer_badge)
  TextView bodyTimerBadge;
  @InjectView(R.id.garage_upgrade_category_tires_timer_badge)
  TextView tiresTimerBadge;
  @InjectView(R.id.garage_upgrade_category_paint_car)
  ImageView carIcon;
  @InjectView(R.id.garage_upgrade_category_tutorial_arrow)
  ImageView tutorialArrow;
  @Inject
  StingrayTechTree techTree;
  @Inject
  DateManager dateManager;
  @Inject
  StingrayAssetManager stingrayAssetManager;
  // The current car owned by this user
  protected int currentCarId;
  // The current car's local car info
  protected Car currentCar;
  // The current car's bitmap
  protected ApeBitmap carBitmap;

  private TutorialArrowAnimator tutorialArrowAnimator;
  private TutorialStateEvent lastTutorialStateEvent;

  /**
   * The car id travels in the arguments bundle, which Android restores when it recreates the
   * fragment.
   */
  public static GarageUpgradeCategoriesFragment newInstance(int carId) {
    Bundle args = new Bundle();
    args.putInt(ARG_CAR_ID, carId);
    GarageUpgradeCategoriesFragment fragment = new GarageUpgradeCategoriesFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, currentCarId keeps its default of 0.
    if (getArguments() != null) {
      currentCarId = getArguments().getInt(ARG_CAR_ID);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment machinery attaches the returned view itself.
    View view = inflater.inflate(R.layout.fragment_garage_upgrade_categories, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // This must come before the maps are filled. Otherwise every map value, and every listener
    // below, would be null.
    Views.inject(this, view);

    categoryButtonMap.put("Engine", engineButton);
    categoryButtonMap.put("Exhaust", exhaustButton);
    categoryButtonMap.put("Handling", handlingButton);
    categoryButtonMap.put("Drivetrain", drivetrainButton);
    categoryButtonMap.put("Body", bodyButton);
    categoryButtonMap.put("Tires", tiresButton);
    categoryBadgeMap.put("Engine", engineBadge);
    categoryBadgeMap.put("Exhaust", exhaustBadge);
    categoryBadgeMap.put("Handling", handlingBadge);
    categoryBadgeMap.put("Drivetrain", drivetrainBadge);
    categoryBadgeMap.put("Body", bodyBadge);
    categoryBadgeMap.put("Tires", tiresBadge);
    categoryTimerBadgeMap.put("Engine", engineTimerBadge);
    categoryTimerBadgeMap.put("Exhaust", exhaustTimerBadge);
    categoryTimerBadgeMap.put("Handling", handlingTimerBadge);
    categoryTimerBadgeMap.put("Drivetrain", drivetrainTimerBadge);
    categoryTimerBadgeMap.put("Body", bodyTimerBadge);
    categoryTimerBadgeMap.put("Tires", tiresTimerBadge);

    for(final Map.Entry<String, ImageButton> categoryEntry : categoryButtonMap.entrySet()) {
      // The category is captured per iteration, so each button's listener posts its own category
      // name.
      final String category = categoryEntry.getKey();
      ImageButton button = categoryEntry.getValue();
      button.setOnTouchListener(new ViewOnTouchSoundEventListener(bus, getString(R.string.button_forward_sound)));
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The loading event is posted before the navigation event, in that order.
          bus.post(new DisplayLoadingEvent(0));
          bus.post(new DisplayGarageUpgradePartsEvent(currentCarId, category, GarageUpgradePartsFragment.Screen.PARTS));
        }
      });
    }
    bottomButton.setOnTouchListener(
        new ViewOnTouchSoundEventListener(bus, getString(R.string.button_forward_sound)));
    bottomButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks are ignored until a CarsEvent has set currentCar.
        if (currentCar != null) {
          bus.post(new DisplayGarageInventoryEvent(currentCar));
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    bus.post(new UpdateStatusBarTitleEvent(getString(R.string.garage_upgrade_category_title)));
    bus.post(new DisplayLoadingEvent(1));
  }

  @Override
  public void onPause() {
    super.onPause();
    if (tutorialArrowAnimator != null) {
      // The animator is nulled after cleanup so the next tutorial event builds a fresh one for the
      // new view state.
      tutorialArrowAnimator.cleanup();
      tutorialArrowAnimator = null;
    }
    if (carBitmap != null) {
      // The ImageView is cleared before recycling because a view must not keep drawing a recycled
      // bitmap. Nulling carBitmap makes the next CarsEvent load the image again.
      carIcon.setImageBitmap(null);
      carBitmap.recycle();
      carBitmap = null;
    }
    // Stops any pending countdown tick. The runnable also checks isResumed before it reschedules
    // itself.
    handler.removeCallbacks(partCountdown);
    bus.post(new RestoreStatusBarTitleEvent());
  }

  @Subscribe
  public void onNewCarPartCountsEvent(NewCarPartCountsEvent ev) {
    for(Map.Entry<String, TextView> entry : categoryBadgeMap.entrySet()) {
      String category = entry.getKey();
      TextView badge = entry.getValue();
      int badgeCount = ev.getTotalCount(currentCarId, category);
      // A count of zero or less hides the badge with INVISIBLE, which keeps its space in the
      // layout.
      if (badgeCount > 0) {
        badge.setText(Integer.toString(badgeCount));
        badge.setVisibility(View.VISIBLE);
      } else {
        badge.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Subscribe
  public void onPartsUnderConstructionEvent(PartsUnderConstructionEvent ev) {
    // The check compares object identity, so a repost of the same event object neither restarts
    // the timer nor redraws. A null event is ignored.
    if (ev != cachedEvent && ev != null) {
      cachedEvent = ev;
      // Converts seconds to server-time milliseconds, which is the point where the countdown
      // stops. For example, 1,700,000,000 s becomes 1,700,000,000,000 ms.
      longestCompletionTime = ev.getHighestTimeToCompletion() * 1000L;
      // Start the timer
      handler.removeCallbacks(partCountdown);
      handler.post(partCountdown);
      updateView();
    }
  }

  private void updateView() {
    // Every timer badge is hidden first and shown again only if a cached event exists, the
    // category has parts under construction, currentCar is known and the lowest completion time is
    // above 0 and below Long.MAX_VALUE.
    for(Map.Entry<String, View> categoryEntry : categoryTimerBadgeMap.entrySet()) {
      String category = categoryEntry.getKey();
      TextView timerView = (TextView)categoryEntry.getValue();
      timerView.setVisibility(View.INVISIBLE);
      if (cachedEvent != null &&
          cachedEvent.getPartsUnderConstructionCount(techTree, category) > 0 &&
          currentCar != null) {
        // Earliest completion time (in seconds) of this category's parts
        long completionTimeSeconds = cachedEvent.getLowestTimeToCompletion(
            techTree, category, currentCar.typeId);
        // If we have a time still show it
        if (completionTimeSeconds < Long.MAX_VALUE && completionTimeSeconds > 0) {
          timerView.setVisibility(View.VISIBLE);
          // The remaining time is the completion time in milliseconds minus the server's current
          // time. For example, a completion at 1,000 s with the server at 940,000 ms leaves 60,000
          // ms, shown as "1m".
          timerView.setText(smallTime(completionTimeSeconds * 1000L - dateManager.getCurrentServerTimeMillis()));
        }
      }
    }
  }

  @Subscribe
  public void onCarsEvent(CarsEvent ev) {
    // Events without a car list are ignored entirely.
    if (ev.cars != null) {
      // Store our current car info
      currentCar = ev.getCurrentCar();
      updateView();
      // The image is loaded only while no bitmap is held, and it is drawn from the event's own
      // current car rather than from currentCarId. Otherwise the cached bitmap is reattached.
      if (carBitmap == null) {
        CarType carType = techTree.getCarType(
            ev.cars.get(ev.currentCarId).typeId);
        CarBitmapConfig config = CarBitmapConfig.createForPlayer(ev.cars.get(ev.currentCarId),
            carType, CarBitmapConfig.PlayerBitmapLocations.CARSELECT);
        config.dimension = (int)getResources().getDimension(R.dimen.garage_upgrade_customize_car_size);
        config.distance = carType.cameraDistance;
        // The camera height scales linearly with distance: 22 at distance 70, and 33 at distance
        // 105.
        config.cameraHeight = 22 * (carType.cameraDistance / 70.0f);
        config.angle = 26.0f;
        stingrayAssetManager.loadCarBitmapInBackground(config,
            new StingrayAssetManager.ApeBitmapImageViewFadeInCallback(carIcon) {
              @Override
              public void onSuccess(ApeBitmap result) {
                super.onSuccess(result);
                // The result is kept so that onPause can recycle it and later CarsEvents can reuse
                // it.
                carBitmap = result;
              }
            }
        );
      } else {
        carIcon.setImageBitmap(carBitmap.getBitmap());
      }
    }
  }

  // Timer functions
  private String smallTime(long millis) {
    // The divisors are one week, one day, one hour, one minute and one second, in milliseconds.
    long weeks = millis / 604800000L;
    if (weeks > 0) {
      return Long.toString(weeks) + "w";
    }
    long days = (millis / 86400000L) % 7;
    if (days > 0) {
      return Long.toString(days) + "d";
    }
    long hours = (millis / 3600000L) % 60;
    if (hours > 0) {
      return Long.toString(hours) + "h";
    }
    long minutes = (millis / 60000L) % 60;
    if (minutes > 0) {
      return Long.toString(minutes) + "m";
    }
    long seconds = (millis / 1000L) % 60;
    return Long.toString(seconds) + "s";
  }
  /** Timer variables and functions */
  long longestCompletionTime = 0;
  /**
   * A Handler built without arguments posts to the Looper of the thread that constructs the
   * fragment.
   */
  Handler handler = new Handler();
  Runnable partCountdown = new Runnable() {
    @Override
    public void run() {
      // The badges refresh on every tick, including the final tick after the last completion time
      // has passed.
      updateView();
      // The countdown reschedules itself every second only while the latest completion is still in
      // the future and the fragment is resumed.
      if (longestCompletionTime > dateManager.getCurrentServerTimeMillis() &&
          isResumed()) {
        handler.postDelayed(partCountdown, 1000L);
      }
    }
  };

  /**
   * Holds the last distinct construction event. updateView reads it, and
   * onPartsUnderConstructionEvent compares new events against it.
   */
  PartsUnderConstructionEvent cachedEvent;

  @Subscribe
  public void onTutorialStateEvent(TutorialStateEvent ev) {
    // The animator is created lazily, after the views are bound, and again after onPause has
    // discarded it.
    if (tutorialArrowAnimator == null) {
      tutorialArrowAnimator = new TutorialArrowAnimator(tutorialArrow);
    }
    // The arrow points north and is shown only when the tutorial state carries an action string
    // for this key. Otherwise it is hidden.
    if (ev.getFirstActionStringData("highlight_garage_upgrade_category") != null) {
      tutorialArrowAnimator.setDirection(TutorialArrowAnimator.Direction.NORTH);
      tutorialArrowAnimator.showArrow(true);
    } else {
      tutorialArrowAnimator.showArrow(false);
    }
  }
}
