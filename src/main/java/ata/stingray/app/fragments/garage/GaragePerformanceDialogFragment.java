/*
 * Shows one car's stat bars, then plays a timed sequence. The sequence counts up the current
 * driver's four stats, reveals three simulated performance figures with a sprite flash on each,
 * marks new personal bests and finally shows the close button. The car comes in through the
 * fragment arguments and is read in onCreate, while bus events replace the car and supply the
 * driver. onViewCreated binds the views, fills the bars and hides everything, and each onResume
 * rebuilds and starts the sequence. Best values are stored as JSON in an app-private file, keyed
 * by car id and then driver id, and playAnimatedStats reads currentDriver and carType, so a driver
 * must have arrived and updateCarStats must have run before resume.
 */
package ata.stingray.app.fragments.garage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.events.media.StartAudioInstanceEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.events.media.StopAudioInstanceEvent;
import ata.apekit.widget.SpriteDrawable;
import ata.stingray.R;
import ata.stingray.app.fragments.common.BaseStyledDialogFragment;
import ata.stingray.core.StatsSimulator;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.DismissAllDialogsEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.CarStatsMaxConfig;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.util.SetVisibilityAnimationListener;
import ata.stingray.widget.CarDescriptionView;
import ata.stingray.widget.CarStatBarView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.squareup.otto.Subscribe;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The bus field used below to post audio events is not declared in this class; it comes from the
 * superclass chain.
 */
public class GaragePerformanceDialogFragment extends BaseStyledDialogFragment {

    public static final String TAG = GaragePerformanceDialogFragment.class.getCanonicalName();
    public static final String ARG_CAR = "arg_car";

    /**
     * One interpolator instance is shared by every overshoot animation in the class, so none of
     * the animators below set their own.
     */
    private static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    /**
     * Name used both to read the cache through the asset manager and to write it with
     * openFileOutput; clearBestTimesCache deletes the file under the same name.
     */
    private static final String BEST_TIMES_CACHE_FILENAME = "dyno_test_best_times.json";

    @InjectView(R.id.garage_performance_header)
    TextView header;
    @InjectView(R.id.garage_performance_scroll_view)
    ScrollView scrollView;
    @InjectView(R.id.garage_performance_body)
    LinearLayout body;

    @InjectView(R.id.garage_performance_car_stats_container)
    FrameLayout carStatsContainer;
    @InjectView(R.id.car_stats_layout)
    LinearLayout carStatsLayout;
    @InjectView(R.id.car_stat_bar_power)
    CarStatBarView horsepowerBar;
    @InjectView(R.id.car_stat_bar_braking)
    CarStatBarView brakingDistanceBar;
    @InjectView(R.id.car_stat_bar_weight)
    CarStatBarView weightBar;
    @InjectView(R.id.car_stat_bar_skidpad)
    CarStatBarView skidpadBar;
    @InjectView(R.id.car_stat_description)
    CarDescriptionView carDescription;

    @InjectView(R.id.garage_performance_driver_stats_container)
    FrameLayout driverStatsContainer;
    @InjectView(R.id.garage_performance_driver_steering_stat)
    TextView driverSteeringStat;
    @InjectView(R.id.garage_performance_driver_shifting_stat)
    TextView driverShiftingStat;
    @InjectView(R.id.garage_performance_driver_brake_stat)
    TextView driverBrakeStat;
    @InjectView(R.id.garage_performance_driver_focus_stat)
    TextView driverFocusStat;

    @InjectView(R.id.garage_performance_driver_steering_flash)
    View driverSteeringFlash;
    @InjectView(R.id.garage_performance_driver_shifting_flash)
    View driverShiftingFlash;
    @InjectView(R.id.garage_performance_driver_brake_flash)
    View driverBrakeFlash;
    @InjectView(R.id.garage_performance_driver_focus_flash)
    View driverFocusFlash;

    @InjectView(R.id.garage_performance_result_arrow)
    ImageView resultArrow;

    @InjectView(R.id.garage_performance_stats_header)
    TextView performanceStatsHeader;
    @InjectView(R.id.garage_performance_stats_container)
    ViewGroup performanceStatsContainer;

    @InjectView(R.id.garage_performance_zero_to_sixty_status)
    TextView zeroToSixtyStatus;
    @InjectView(R.id.garage_performance_quarter_mile_status)
    TextView quarterMileStatus;
    @InjectView(R.id.garage_performance_brake_distance_status)
    TextView brakeDistanceStatus;

    @InjectView(R.id.garage_performance_zero_to_sixty_container)
    FrameLayout zeroToSixtyContainer;
    @InjectView(R.id.garage_performance_quarter_mile_container)
    FrameLayout quarterMileContainer;
    @InjectView(R.id.garage_performance_brake_distance_container)
    FrameLayout brakeDistanceContainer;
    @InjectView(R.id.garage_performance_zero_to_sixty_stat)
    TextView zeroToSixtyStat;
    @InjectView(R.id.garage_performance_quarter_mile_stat)
    TextView quarterMileStat;
    @InjectView(R.id.garage_performance_brake_distance_stat)
    TextView brakeDistanceStat;

    @InjectView(R.id.dialog_close_btn)
    Button closeButton;

    @InjectView(R.id.garage_performance_animation_container)
    FrameLayout animationLayer;

    /**
     * These four are supplied by the javax.inject graph, not by the view injector. gson serializes
     * the best times cache, and the tech tree resolves car types.
     */
    @Inject
    Gson gson;
    @Inject
    StingrayTechTree stingrayTechTree;
    @Inject
    StingrayAssetManager stingrayAssetManager;
    @Inject
    StatsSimulator statsSimulator;

    /**
     * currentCar is set in onCreate and replaced by onCars. currentDriver stays null until
     * onDrivers delivers a non-null driver. carType is recomputed on every updateCarStats call.
     */
    private Car currentCar;
    private Driver currentDriver;
    private CarType carType;

    /**
     * Overlays and scroll listeners added by the last playAnimatedStats run, kept so the next run
     * can remove them before adding new ones.
     */
    private final List<ViewTreeObserver.OnScrollChangedListener> explosionScrollListeners =
            new ArrayList<ViewTreeObserver.OnScrollChangedListener>();
    private final List<View> explosionViews = new ArrayList<View>();

    /**
     * The car is stored as a parcelable argument rather than a field, so onCreate gets it back
     * when the system recreates the fragment.
     */
    public static GaragePerformanceDialogFragment newInstance(Car car) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CAR, car);
        GaragePerformanceDialogFragment f = new GaragePerformanceDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            currentCar = getArguments().getParcelable(ARG_CAR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_garage_performance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding has to come first, because updateCarStats and resetAnimatedStats both write to
        // the injected views.
        Views.inject(this, view);

        updateCarStats(currentCar.aggregateStats);
        // Hides and zeroes everything the sequence will reveal, so playAnimatedStats in onResume
        // always starts from a blank state.
        resetAnimatedStats();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the dialog replays the whole sequence;
        // playAnimatedStats clears the previous run's overlays itself.
        playAnimatedStats();
    }

    @Subscribe
    public void onCars(CarsEvent ev) {
        // Scans the event's cars by index and takes the first whose id equals the current car's. A
        // match refreshes the bars and carType but does not replay the sequence; no match leaves
        // the dialog as it is.
        if(ev.cars == null) {
            return;
        }
        for(int i = 0; i < ev.cars.size(); i++) {
            Car car = ev.cars.valueAt(i);
            if(car.id == currentCar.id) {
                currentCar = car;
                updateCarStats(currentCar.aggregateStats);
                break;
            }
        }
    }

    @Subscribe
    public void onDrivers(DriversEvent ev) {
        // A null current driver is ignored, so the last driver received stays in use for the next
        // playback.
        Driver newCurrentDriver = ev.getCurrentDriver();
        if(newCurrentDriver != null) {
            this.currentDriver = newCurrentDriver;
        }
    }

    @Subscribe
    public void onDismissAllDialogs(DismissAllDialogsEvent ev) {
        dismiss();
    }

    @OnClick(R.id.dialog_close_btn)
    public void onClose() {
        dismiss();
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden elements keep their layout space. The global
     * layout listener in playAnimatedStats can then measure the containers at their final
     * positions.
     */
    private void resetAnimatedStats() {
        carStatsContainer.setVisibility(View.INVISIBLE);

        driverStatsContainer.setVisibility(View.INVISIBLE);

        driverSteeringFlash.setVisibility(View.INVISIBLE);
        driverShiftingFlash.setVisibility(View.INVISIBLE);
        driverBrakeFlash.setVisibility(View.INVISIBLE);
        driverFocusFlash.setVisibility(View.INVISIBLE);

        driverSteeringStat.setText("0");
        driverShiftingStat.setText("0");
        driverBrakeStat.setText("0");
        driverFocusStat.setText("0");

        header.setVisibility(View.INVISIBLE);
        resultArrow.setVisibility(View.INVISIBLE);
        performanceStatsHeader.setVisibility(View.INVISIBLE);

        // The three figure texts start from the formatted zero values, using the same formatters
        // the count-up uses later.
        zeroToSixtyStat.setText(CarStats.formatZeroToSixty(0.0));
        quarterMileStat.setText(CarStats.formatQuarterMile(0.0));
        brakeDistanceStat.setText(CarStats.formatBrakingDistance(0.0));

        performanceStatsContainer.setVisibility(View.INVISIBLE);
        zeroToSixtyStatus.setVisibility(View.INVISIBLE);
        quarterMileStatus.setVisibility(View.INVISIBLE);
        brakeDistanceStatus.setVisibility(View.INVISIBLE);

        zeroToSixtyContainer.setVisibility(View.INVISIBLE);
        quarterMileContainer.setVisibility(View.INVISIBLE);
        brakeDistanceContainer.setVisibility(View.INVISIBLE);

        closeButton.setVisibility(View.INVISIBLE);
    }

    private void playAnimatedStats() {
        // Every step below is added to this one set, and the order comes only from the play, with
        // and after links; 700 ms is the duration set on the set itself.
        AnimatorSet animatorSet = new AnimatorSet().setDuration(700);

        ObjectAnimator headerSlideDown = ObjectAnimator.ofFloat(header, "translationY", -200f, 0f);
        headerSlideDown.setInterpolator(overshootInterpolator);
        headerSlideDown.addListener(new SetVisibilityAnimationListener(header));
        animatorSet.play(headerSlideDown);

        ObjectAnimator carBlockSlideDown = ObjectAnimator.ofFloat(carStatsContainer, "y", 30f, 0f);
        carBlockSlideDown.setInterpolator(overshootInterpolator);
        carBlockSlideDown.addListener(new SetVisibilityAnimationListener(carStatsContainer));
        // The builder makes the header start together with the car block, and makes the car block
        // wait 200 ms after the set starts.
        animatorSet.play(carBlockSlideDown).with(headerSlideDown).after(200);

        ObjectAnimator driverBlockSlideDown = ObjectAnimator.ofFloat(driverStatsContainer, "translationY", -100f, 0f);
        driverBlockSlideDown.setInterpolator(overshootInterpolator);
        driverBlockSlideDown.addListener(new SetVisibilityAnimationListener(driverStatsContainer));
        // The driver block slides down and fades in together once the car block finishes.
        animatorSet.play(driverBlockSlideDown).after(carBlockSlideDown);

        ObjectAnimator bringDriverBlockToFront = ObjectAnimator.ofFloat(driverStatsContainer, "alpha", 0f, 1f);
        animatorSet.play(bringDriverBlockToFront).with(driverBlockSlideDown);
        
        // The three arrays pair up by index: steering, throttle (shown in the shifting view),
        // brake control and focus.
        int[] statValues = {
                currentDriver.stats.steering,
                currentDriver.stats.throttle,
                currentDriver.stats.brakeControl,
                currentDriver.stats.focus
        };
        final TextView[] statTextViews = {
                driverSteeringStat,
                driverShiftingStat,
                driverBrakeStat,
                driverFocusStat
        };
        View[] statFlashViews = {
                driverSteeringFlash,
                driverShiftingFlash,
                driverBrakeFlash,
                driverFocusFlash
        };

        // Both chains start from the driver block slide. After the loop, previousFlashAnimator
        // holds the last stat's flash, which the result arrow waits for.
        Animator previousFlashAnimator = driverBlockSlideDown;
        Animator previousCountAnimator = driverBlockSlideDown;
        for(int i = 0; i < statValues.length; i++) {
            int statValue = statValues[i];
            final TextView statTextView = statTextViews[i];
            View statFlashView = statFlashViews[i];

            // Counts as integers from 0 to the stat; a steering of 42, for example, writes 0 up to
            // 42 as text. Counter i+1 starts when counter i ends, and flash i also starts then, so
            // each flash overlaps the next count.
            ValueAnimator countAnimator = ValueAnimator.ofInt(0, statValue);
            countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    statTextView.setText(valueAnimator.getAnimatedValue().toString());
                }
            });
            // The start and stop events bracket a looping counter sound for exactly as long as
            // this counter runs.
            countAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    bus.post(new StartAudioInstanceEvent("Garage_Performance_Driver_Stat_Counter_Anim"));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    bus.post(new StopAudioInstanceEvent("Garage_Performance_Driver_Stat_Counter_Anim"));
                }
            });
            animatorSet.play(countAnimator).after(previousCountAnimator);

            // Alpha goes 0 to 1 to 0, giving a single pulse that ends transparent.
            ObjectAnimator statFlash = ObjectAnimator.ofFloat(statFlashView, "alpha", 0f, 1f, 0f).setDuration(200);
            statFlash.addListener(new SetVisibilityAnimationListener(statFlashView, true));
            statFlash.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    bus.post(new StartAudioOneShotEvent("Garage_Performance_Driver_Stat_Flash_Anim"));
                }
            });
            animatorSet.play(statFlash).after(countAnimator);

            previousFlashAnimator = statFlash;
            previousCountAnimator = countAnimator;
        }

        ObjectAnimator resultArrowSlideDown = ObjectAnimator.ofFloat(resultArrow, "translationY", -30f, 0f);
        resultArrowSlideDown.setInterpolator(overshootInterpolator);
        resultArrowSlideDown.addListener(new SetVisibilityAnimationListener(resultArrow));
        animatorSet.play(resultArrowSlideDown).after(previousFlashAnimator);

        ObjectAnimator performanceStatsHeaderFadeIn = ObjectAnimator.ofFloat(performanceStatsHeader, "alpha", 0f, 1f);
        performanceStatsHeaderFadeIn.addListener(new SetVisibilityAnimationListener(performanceStatsHeader));
        animatorSet.play(performanceStatsHeaderFadeIn).after(resultArrowSlideDown);

        // previousCountAnimator is reused as the cursor for the performance section: first the
        // header fade, then the container slide, then each stat's count in turn.
        previousCountAnimator = performanceStatsHeaderFadeIn;
        ObjectAnimator performanceStatsSlideDown = ObjectAnimator.ofFloat(performanceStatsContainer, "translationY", -100f, 0f);
        performanceStatsSlideDown.setInterpolator(overshootInterpolator);
        performanceStatsSlideDown.addListener(new SetVisibilityAnimationListener(performanceStatsContainer));
        animatorSet.play(performanceStatsSlideDown).after(previousCountAnimator);

        ObjectAnimator bringPerformanceStatsToFront = ObjectAnimator.ofFloat(performanceStatsContainer, "alpha", 0f, 1f);
        animatorSet.play(bringPerformanceStatsToFront).with(performanceStatsSlideDown);
        previousCountAnimator = performanceStatsSlideDown;

        // Figures are simulated from the car type's base stats, the car's aggregate and required
        // stats, and the driver's stats. carType must already be set by updateCarStats.
        CarStats simulatedPerformanceStats = statsSimulator.getPerformanceStat(
                carType.baseStats,
                currentCar.aggregateStats,
                currentCar.requiredStats,
                currentDriver.stats);

        double[] stats = {
                simulatedPerformanceStats.zeroToSixty,
                simulatedPerformanceStats.quarterMile,
                simulatedPerformanceStats.brakingDistance
        };
        // Lets the loop pick each formatter by index. If a lookup fails, that entry and any later
        // ones stay null; invoking a null Method then throws inside the update listener, and its
        // catch falls back to String.format.
        Method[] statStringBuilders = new Method[stats.length];
        try {
            statStringBuilders[0] = CarStats.class.getMethod("formatZeroToSixty", double.class);
            statStringBuilders[1] = CarStats.class.getMethod("formatQuarterMile", double.class);
            statStringBuilders[2] = CarStats.class.getMethod("formatBrakingDistance", double.class);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // Each unit is appended after its formatter's output, with indices matching the stats
        // array.
        String[] statUnits = {
                "s",
                "s",
                "ft"
        };
        final FrameLayout[] containers = {
                zeroToSixtyContainer,
                quarterMileContainer,
                brakeDistanceContainer
        };
        final TextView[] textViews = {
                zeroToSixtyStat,
                quarterMileStat,
                brakeDistanceStat
        };

        // Each flag compares the car's aggregate stats with the previously saved bests, and this
        // must happen before saveBestTimes writes. After the save, each value would be compared
        // with itself and the strict less-than would never flag it. For example, a stored 4.2
        // against an aggregate of 3.9 gives true, and the save then stores 3.9. A missing car or
        // driver entry flags all three.
        boolean[] newBestTimes = new boolean[3];
        BestTimesCache bestTimesCache = getBestTimes();
        BestTimesCache.CarBestTimes carBestTimes = bestTimesCache.cars.get(currentCar.id);
        BestTimesCache.BestTimes bestTimes = carBestTimes != null ? carBestTimes.drivers.get(currentDriver.id) : null;
        newBestTimes[0] = carBestTimes == null || bestTimes == null || (currentCar.aggregateStats.zeroToSixty < bestTimes.bestZeroToSixty);
        newBestTimes[1] = carBestTimes == null || bestTimes == null || (currentCar.aggregateStats.quarterMile < bestTimes.bestQuarterMile);
        newBestTimes[2] = carBestTimes == null || bestTimes == null || (currentCar.aggregateStats.brakingDistance < bestTimes.bestBrakingDistance);
        // saveBestTimes reloads the cache itself, so the object read above is only used for the
        // comparison.
        saveBestTimes();
        final TextView[] newBestTimeDisplays = {
                zeroToSixtyStatus,
                quarterMileStatus,
                brakeDistanceStatus
        };

        // If the sprite asset is missing, explosionAnimation stays null and the loop skips all
        // overlay work while still running the scale animations.
        SpriteDrawable explosionAnimation = null;
        try {
            explosionAnimation = stingrayAssetManager.getSpriteDrawable("spritesheet/gold_flash");
            explosionAnimation.setOneShot(true);
        } catch (AssetNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // Removes what the previous run added, because this method runs on each resume. Without
        // this, every resume would stack another overlay view and scroll listener per stat.
        // Listeners are removed only while the observer is alive, but the list is cleared either
        // way.
        ViewTreeObserver scrollVto = scrollView.getViewTreeObserver();
        for (ViewTreeObserver.OnScrollChangedListener oldListener : explosionScrollListeners) {
            if (scrollVto != null && scrollVto.isAlive()) {
                scrollVto.removeOnScrollChangedListener(oldListener);
            }
        }
        explosionScrollListeners.clear();
        for (View oldView : explosionViews) {
            animationLayer.removeView(oldView);
        }
        explosionViews.clear();
        // One drawable is shared by all three overlays; each container's appear animation restarts
        // it on that container's image view.
        final SpriteDrawable finalExplosionAnimation = explosionAnimation;
        for(int i = 0; i < stats.length; i++) {
            float stat = (float)stats[i];
            final Method statStringBuilder = statStringBuilders[i];
            final String statUnit = statUnits[i];
            final TextView textView = textViews[i];
            final FrameLayout container = containers[i];
            final TextView newBestTimeDisplay = newBestTimeDisplays[i];

            // The container grows from zero on both axes. scaleX here and scaleY below both start
            // after previousCountAnimator: for the first stat that is the container slide, and
            // later it is the previous stat's count.
            ObjectAnimator appear = ObjectAnimator.ofFloat(container, "scaleX", 0f, 1f);
            appear.setInterpolator(overshootInterpolator);
            appear.addListener(new SetVisibilityAnimationListener(container));
            if (finalExplosionAnimation != null) {
                final ImageView explosionImageView = new ImageView(getActivity());
                ViewTreeObserver vto = container.getViewTreeObserver();
                if(vto != null) {
                    // Waits for layout so the container has a window position and size. The
                    // listener removes itself, so placement runs once per playback.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // Place explosion on top of element
                            int[] containerLocation = new int[]{-1, -1};
                            container.getLocationInWindow(containerLocation);

                            // subtract the screen space above the content view from the window location
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            View contentView = getActivity().findViewById(android.R.id.content);
                            // Display height minus content view height is treated as the space
                            // above the content. Subtracting it turns the window y into a
                            // content-relative y.
                            int statusBarHeightPixels = metrics.heightPixels - contentView.getHeight();

                            containerLocation[1] -= statusBarHeightPixels;

                            // Worked example: a container at window (100, 500), sized 200x80, with
                            // 75 px above the content, gives y 425 and center (200, 465). A
                            // 128x128 sprite then gets a left margin of 136 and a top margin of
                            // 401.
                            containerLocation[0] += container.getWidth() / 2; // x of center
                            containerLocation[1] += container.getHeight() / 2; // y of center

                            FrameLayout.LayoutParams explosionLayoutParams =
                                    new FrameLayout.LayoutParams(finalExplosionAnimation.getIntrinsicWidth(),
                                            finalExplosionAnimation.getIntrinsicHeight());
                            final int finalTopMargin = (containerLocation[1] - finalExplosionAnimation.getIntrinsicHeight() / 2);
                            explosionLayoutParams.setMargins(containerLocation[0] - finalExplosionAnimation.getIntrinsicWidth() / 2,
                                    finalTopMargin, 0, 0);
                            explosionImageView.setLayoutParams(explosionLayoutParams);
                            // As the scroll view moves, the top margin is reset to the placed
                            // value minus scrollY, so the overlay stays over its container. For
                            // example, 401 scrolled by 50 becomes 351.
                            if (scrollView.getViewTreeObserver() != null) {
                                ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                                    @Override
                                    public void onScrollChanged() {
                                        FrameLayout.LayoutParams explosionLayoutParams =
                                                (FrameLayout.LayoutParams)explosionImageView.getLayoutParams();
                                        explosionLayoutParams.topMargin = finalTopMargin - scrollView.getScrollY();
                                        explosionImageView.requestLayout();
                                    }
                                };
                                scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
                                explosionScrollListeners.add(scrollListener);
                            }
                            // Recorded so the next playAnimatedStats run can remove this view.
                            animationLayer.addView(explosionImageView);
                            explosionViews.add(explosionImageView);
                        }
                    });
                }

                appear.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        bus.post(new StartAudioOneShotEvent("Garage_Performance_Car_Stat_Flash_Anim"));
                        // Stopping and selecting frame 0 rewinds the one-shot sprite, so each
                        // container plays it from the start even though the drawable is shared.
                        // The view is set to GONE when the appear animation ends.
                        explosionImageView.setImageDrawable(finalExplosionAnimation);
                        finalExplosionAnimation.stop();
                        finalExplosionAnimation.selectDrawable(0);
                        finalExplosionAnimation.start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        explosionImageView.setVisibility(View.GONE);
                    }
                });
            }
            animatorSet.play(appear).after(previousCountAnimator);
            ObjectAnimator y = ObjectAnimator.ofFloat(container, "scaleY", 0f, 1f);
            y.setInterpolator(overshootInterpolator);
            animatorSet.play(y).after(previousCountAnimator);

            // A zero stat gets zero duration, so its text jumps straight to the final value
            // instead of counting.
            int duration = stat != 0 ? 1000 : 0;
            ValueAnimator animation = ValueAnimator.ofFloat(0, stat).setDuration(duration);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    String text;
                    try {
                        // The null receiver works because the formatters are static, and the
                        // animated Float is unboxed and widened to the double parameter. The
                        // fallback turns 4.27 into "4.3 s".
                        text = statStringBuilder.invoke(null, valueAnimator.getAnimatedValue()) + " " + statUnit;
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                        text = String.format("%1.1f %s", valueAnimator.getAnimatedValue(), statUnit);
                    }
                    textView.setText(text);
                }
            });
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    bus.post(new StartAudioInstanceEvent("Garage_Performance_Car_Stat_Counter_Anim"));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    bus.post(new StopAudioInstanceEvent("Garage_Performance_Car_Stat_Counter_Anim"));
                }
            });
            // The count follows its container's appear animation and then becomes the cursor for
            // the next container, this stat's best marker and the close button.
            animatorSet.play(animation).after(appear);
            previousCountAnimator = animation;

            // Only flagged stats get a marker, which scales in after that stat's count finishes.
            if(newBestTimes[i]) {
                ObjectAnimator explodeX = ObjectAnimator.ofFloat(newBestTimeDisplay, "scaleX", 0f, 1f);
                explodeX.setInterpolator(overshootInterpolator);
                explodeX.addListener(new SetVisibilityAnimationListener(newBestTimeDisplay));
                animatorSet.play(explodeX).after(previousCountAnimator);
                ObjectAnimator explodeY = ObjectAnimator.ofFloat(newBestTimeDisplay, "scaleY", 0f, 1f);
                explodeY.setInterpolator(overshootInterpolator);
                animatorSet.play(explodeY).after(previousCountAnimator);
            }
        }

        // The close button grows in on both axes only after the last performance count ends.
        ObjectAnimator showCloseButton = ObjectAnimator.ofFloat(closeButton, "scaleX", 0f, 1f);
        showCloseButton.addListener(new SetVisibilityAnimationListener(closeButton));
        showCloseButton.setInterpolator(overshootInterpolator);
        animatorSet.play(showCloseButton).after(previousCountAnimator);
        ObjectAnimator y = ObjectAnimator.ofFloat(closeButton, "scaleY", 0f, 1f);
        y.setInterpolator(overshootInterpolator);
        animatorSet.play(y).with(showCloseButton);

        animatorSet.start();
    }

    private void updateCarStats(CarStats stats) {
        // Refreshes carType, which playAnimatedStats later reads for the base stats passed to the
        // simulator.
        carType = stingrayTechTree.getCarType(currentCar.typeId);
        carDescription.setCarType(carType);
        carDescription.setPP(currentCar.performanceRating);

        // Maximums from the asset-backed config give each bar its full-scale value; each bar
        // receives a label, the raw stat and that maximum.
        CarStatsMaxConfig maxCarStats = CarStats.getStatMaximums(stingrayAssetManager);

        CarStatBarView.CarStatBarViewData horsepowerData = new CarStatBarView.CarStatBarViewData();
        horsepowerData.valueLabel = stats.getPower();
        horsepowerData.carStat = stats.power;
        horsepowerData.statMax = maxCarStats.power;
        horsepowerBar.setData(horsepowerData);

        CarStatBarView.CarStatBarViewData brakingPowerData = new CarStatBarView.CarStatBarViewData();
        brakingPowerData.valueLabel = stats.getBrakingDistance();
        brakingPowerData.carStat = stats.brakingDistance;
        brakingPowerData.statMax = maxCarStats.brakingDistance;
        brakingDistanceBar.setData(brakingPowerData);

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

    /**
     * Synchronized on the fragment together with saveBestTimes. A missing asset yields an empty
     * cache, so the first playback flags every figure as a new best.
     */
    private synchronized BestTimesCache getBestTimes() {
        BestTimesCache bestTimesCache;
        try {
            bestTimesCache = stingrayAssetManager.getJsonObject(BEST_TIMES_CACHE_FILENAME, BestTimesCache.class);
        } catch (AssetNotFoundException e) {
            bestTimesCache = new BestTimesCache();
        }
        return bestTimesCache;
    }

    private synchronized void saveBestTimes() {
        // Reloads the cache and creates any missing car or driver entry. Each stored best is then
        // lowered only when the current aggregate value is strictly smaller.
        BestTimesCache bestTimesCache = getBestTimes();
        BestTimesCache.CarBestTimes carBestTimes = bestTimesCache.cars.get(currentCar.id);
        if(carBestTimes == null) {
            carBestTimes = new BestTimesCache.CarBestTimes();
            bestTimesCache.cars.put(currentCar.id, carBestTimes);
        }
        BestTimesCache.BestTimes bestTimes = carBestTimes.drivers.get(currentDriver.id);
        if(bestTimes == null) {
            bestTimes = new BestTimesCache.BestTimes();
            carBestTimes.drivers.put(currentDriver.id, bestTimes);
        }

        if(currentCar.aggregateStats.zeroToSixty < bestTimes.bestZeroToSixty) {
            Log.v(TAG, "Old best zero to sixty: " + bestTimes.bestZeroToSixty
                    + " new best: " + currentCar.aggregateStats.zeroToSixty);
            bestTimes.bestZeroToSixty = currentCar.aggregateStats.zeroToSixty;
        }
        if(currentCar.aggregateStats.quarterMile < bestTimes.bestQuarterMile) {
            Log.v(TAG, "Old best quarter mile: " + bestTimes.bestQuarterMile
                    + " new best: " + currentCar.aggregateStats.quarterMile);
            bestTimes.bestQuarterMile = currentCar.aggregateStats.quarterMile;
        }
        if(currentCar.aggregateStats.brakingDistance < bestTimes.bestBrakingDistance) {
            Log.v(TAG, "Old best brakingControl distance: " + bestTimes.bestBrakingDistance
                    + " new best: " + currentCar.aggregateStats.brakingDistance);
            bestTimes.bestBrakingDistance = currentCar.aggregateStats.brakingDistance;
        }

        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces the whole file with the freshly serialized cache. IO errors
            // are only logged so the dialog keeps running, and the stream is closed in finally
            // whether or not the write succeeds.
            outputStream = getActivity().openFileOutput(BEST_TIMES_CACHE_FILENAME, Context.MODE_PRIVATE);
            String jsonString = gson.toJson(bestTimesCache);
            byte[] buffer = jsonString.getBytes();
            outputStream.write(buffer);
            outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Static so the cache can be wiped from any context without an open dialog.
     */
    public static void clearBestTimesCache(Context context) {
        context.deleteFile(BEST_TIMES_CACHE_FILENAME);
    }

    /**
     * The JSON shape is cars by car id, each holding drivers by driver id, each holding three best
     * values. Gson writes the integer map keys as JSON object names.
     */
    public static class BestTimesCache {
        Map<Integer, CarBestTimes> cars = new HashMap<Integer, CarBestTimes>();

        public static class CarBestTimes {
            Map<Integer, BestTimes> drivers = new HashMap<Integer, BestTimes>();
        }

        /**
         * Double.MAX_VALUE means no best recorded yet: any real value is smaller, so the first
         * save always stores it. Gson keeps these defaults for fields missing from the file
         * because it builds objects with the implicit no-argument constructor.
         */
        public static class BestTimes {
            @SerializedName("best_zero_to_sixty")
            double bestZeroToSixty = Double.MAX_VALUE;
            @SerializedName("best_quarter_mile")
            double bestQuarterMile = Double.MAX_VALUE;
            @SerializedName("best_braking_distance")
            double bestBrakingDistance = Double.MAX_VALUE;
        }
    }

}
