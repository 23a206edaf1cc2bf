/*
 * Runs the garage's upgrade screen: a header that shows a rendered car image, a car description,
 * and two child fragments for categories and stats that are created on every resume and removed on
 * every pause. Bus events swap the content area to a parts or an inventory sub-screen. The
 * triggering event is kept in a field so that onResume can show the sub-screen again and onPause
 * can pop it off the back stack. A CarsEvent fills in the description and starts a background
 * render of the car into a bitmap, which is shown with a fade if the fragment is still resumed.
 * Resume and pause also post paired events that soft-pause or resume the garage surface and hide
 * or restore the status bar.
 */
package ata.stingray.app.fragments.garage;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.actors.CarActor;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.DisplayGarageUpgradeCarEvent;
import ata.stingray.core.events.client.GarageSoftPauseSurfaceView;
import ata.stingray.core.events.client.GarageSoftResumeSurfaceView;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageInventoryEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageUpgradePartsEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.scenes.GarageScene;
import ata.stingray.core.scenes.SceneManager;
import ata.stingray.stargazer.StingOffscreenSurface;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.util.BaseNavigatableFragment;
import ata.stingray.widget.CarDescriptionView;

import butterknife.InjectView;
import butterknife.Views;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * The "Upgrade car" section of the garage.
 */
public class GarageUpgradeFragment extends BaseNavigatableFragment {

    public static final String TAG = GarageUpgradeFragment.class.getCanonicalName();
    public static final String ARG_CAR_ID = "arg_car_id";
    public static final String STATE_UPGRADE_PARTS_FRAGMENT_EVENT = "state_upgrade_parts_fragment_event";
    @InjectView(R.id.garage_upgrade_header_bg)
    ImageView header;
    @InjectView(R.id.garage_upgrade_car_description)
    CarDescriptionView carDescription;
    @InjectView(R.id.garage_upgrade_background_cover)
    ImageView backgroundOverlay;
    /**
     * Child fragments are rebuilt in each onResume and set to null in onPause, so a non-null value
     * means the fragment was added during the current resume.
     */
    private GarageUpgradeCategoriesFragment categoriesFragment;
    private GarageUpgradeCarStatsFragment carStatsFragment;
    /**
     * Set by onDisplayUpgradeParts, kept across recreation through the saved-state bundle, and
     * cleared when the car image is hidden.
     */
    private DisplayGarageUpgradePartsEvent displayGarageUpgradePartsEvent;
    private Bitmap carBitmap;
    protected int currentCarId;
    /**
     * Set by onDisplayGarageInventory and cleared with the parts event; it is not written to the
     * saved-state bundle.
     */
    private DisplayGarageInventoryEvent displayGarageInventoryEvent;
    /**
     * Becomes true only in onPostExecute, so CarsEvents that arrive before the first render
     * finishes still reach generateCarBitmap.
     */
    private boolean carBitmapGenerated = false;

    @Inject
    StingrayTechTree techTree;

    /**
     * The car id goes into the arguments under ARG_CAR_ID and is read back in onCreate.
     */
    public static GarageUpgradeFragment newInstance(int carId, Parcelable nextEventOnFirstResume) {
        Bundle b = new Bundle();
        b.putInt(ARG_CAR_ID, carId);
        b.putParcelable("arg_next_event_on_first_resume", nextEventOnFirstResume);
        GarageUpgradeFragment fragment = new GarageUpgradeFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, currentCarId keeps its default of 0.
        if (getArguments() != null) {
            currentCarId = getArguments().getInt(ARG_CAR_ID);
        }
        // Restores the parts event so that onResume opens the parts sub-screen again after
        // recreation.
        if (savedInstanceState != null) {
            displayGarageUpgradePartsEvent = savedInstanceState.getParcelable(STATE_UPGRADE_PARTS_FRAGMENT_EVENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garage_upgrade, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills header, carDescription and backgroundOverlay; onResume and the bus handlers depend
        // on these fields being set.
        Views.inject(this, view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // New instances are made on every resume because onPause removes the previous ones;
        // replace swaps out anything already under these container ids.
        categoriesFragment = GarageUpgradeCategoriesFragment.newInstance(currentCarId);
        carStatsFragment = GarageUpgradeCarStatsFragment.newInstance(currentCarId);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.garage_upgrade_content, categoriesFragment, GarageUpgradeCategoriesFragment.TAG)
                .replace(R.id.garage_upgrade_car_stats, carStatsFragment, GarageUpgradeCarStatsFragment.TAG).commit();
        // Runs the commit right away so that carStatsFragment is added before
        // showUpgradePartsFragment or showGarageInventoryFragment hides it below.
        getChildFragmentManager().executePendingTransactions();

        // A sub-screen that was open before the pause is pushed again, because onPause popped it
        // off the back stack.
        if (displayGarageUpgradePartsEvent != null) {
            //noinspection ConstantConditions
            showUpgradePartsFragment(displayGarageUpgradePartsEvent);
        }
        if (displayGarageInventoryEvent != null) {
            //noinspection ConstantConditions
            showGarageInventoryFragment(displayGarageInventoryEvent);
        }

        // The overlay stays visible until a DisplayGarageUpgradeCarEvent with display set to true
        // hides it.
        backgroundOverlay.setVisibility(View.VISIBLE);
        // Paired with GarageSoftResumeSurfaceView and RestoreStatusBarStateEvent in onPause.
        bus.post(new GarageSoftPauseSurfaceView());
        bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE, 1));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Retained so that onResume can restore the upgrade parts fragment.
        super.onSaveInstanceState(outState);
        // Puts null when no parts sub-screen is open, so getParcelable in onCreate returns null
        // and nothing is restored.
        outState.putParcelable(STATE_UPGRADE_PARTS_FRAGMENT_EVENT, displayGarageUpgradePartsEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each child fragment is removed and forgotten, and onResume then creates fresh ones.
        if (categoriesFragment != null) {
            getChildFragmentManager().beginTransaction().remove(categoriesFragment).commit();
            categoriesFragment = null;
        }
        if (carStatsFragment != null) {
            getChildFragmentManager().beginTransaction().remove(carStatsFragment).commit();
            carStatsFragment = null;
        }
        // The back stack is popped only when one of the sub-screens was opened through this
        // fragment's handlers.
        if (displayGarageUpgradePartsEvent != null || displayGarageInventoryEvent != null) {
            // Pop the sub-screen pushed by this fragment off the back stack (1 = inclusive).
            if (displayGarageUpgradePartsEvent == null) {
                // Parts takes precedence when both events are set; the pop also removes every
                // entry above the named one.
                getFragmentManager().popBackStack(GarageInventoryFragment.TAG, 1);
            } else {
                // Pops back to the parts entry and removes it as well, because the flag is
                // inclusive.
                getFragmentManager().popBackStack(GarageUpgradePartsFragment.TAG, 1);
            }
        }

        bus.post(new GarageSoftResumeSurfaceView());
        bus.post(new RestoreStatusBarStateEvent());
    }

    /**
     * User has requested changes to the display of the carImage.
     */
    @Subscribe
    public void onUpgradeCarImageDisplay(DisplayGarageUpgradeCarEvent ev) {
        // When display is true the overlay is made invisible so the car image underneath shows;
        // when it is false the overlay covers the image again.
        backgroundOverlay.setVisibility(ev.display ? View.INVISIBLE : View.VISIBLE);
        // Clearing both events means the next onPause pops nothing and the next onResume reopens
        // nothing.
        if (!ev.display) {
            // Only forget about the event when the car image is not showing
            displayGarageUpgradePartsEvent = null;
            displayGarageInventoryEvent = null;
        }
    }

    @Subscribe
    public void onCars(CarsEvent ev) {
        if (ev.cars != null) {
            // The car is looked up by the id from the arguments; its type from the tech tree and
            // its performance rating feed the description.
            Car currentCar = ev.cars.get(currentCarId);
            CarType currentCarType = techTree.getCarType(currentCar.typeId);
            carDescription.setCarType(currentCarType);
            carDescription.setPP(currentCar.performanceRating);
            if (!carBitmapGenerated) {
                // We only need to do this once
                generateCarBitmap(currentCar);
            }
        }
    }

    @Subscribe
    public void onDisplayUpgradeParts(DisplayGarageUpgradePartsEvent ev) {
        // Stored before the sub-screen is shown so that onPause knows which back-stack entry to
        // pop and onResume can show it again.
        displayGarageUpgradePartsEvent = ev;
        showUpgradePartsFragment(ev);
    }

    @Subscribe
    public void onDisplayGarageInventory(DisplayGarageInventoryEvent ev) {
        displayGarageInventoryEvent = ev;
        showGarageInventoryFragment(ev);
    }

    private void showGarageInventoryFragment(DisplayGarageInventoryEvent ev) {
        // Hides the stats panel and puts the inventory screen into the content area as a single
        // back-stack entry named by the TAG, which is the name onPause later pops.
        getFragmentManager().beginTransaction()
                .hide(carStatsFragment)
                .replace(R.id.garage_upgrade_content, GarageInventoryFragment.newInstance(ev.car), GarageInventoryFragment.TAG)
                .addToBackStack(GarageInventoryFragment.TAG)
                .commit();
    }

    private void showUpgradePartsFragment(DisplayGarageUpgradePartsEvent ev) {
        // Same pattern as the inventory screen, with the event's car id, category, default screen
        // and next event passed to the parts fragment.
        getFragmentManager().beginTransaction()
                .hide(carStatsFragment)
                .replace(R.id.garage_upgrade_content, GarageUpgradePartsFragment.newInstance(ev.carId, ev.category, ev.defaultScreen, ev.nextEvent), GarageUpgradePartsFragment.TAG)
                .addToBackStack(GarageUpgradePartsFragment.TAG)
                .commit();
    }

    /**
     * Builds the car bitmap on a worker thread in doInBackground and hands it to the UI thread in
     * onPostExecute, which either shows it or recycles it.
     */
    private void generateCarBitmap(final Car currentCar) {
        AsyncTask<Void, Void, Bitmap> loadPlayerCar = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap result = null;
                final Activity activity = getActivity();
                // If the fragment has been detached, nothing is rendered and the result stays
                // null.
                if (isAdded() && activity != null) {
                    // Render the car into an offscreen surface.
                    // Skipped if the fragment is no longer attached.
                    try {
                        // The offscreen surface matches the display width and is 600 pixels high.
                        StingOffscreenSurface os = new StingOffscreenSurface(activity.getApplicationContext(), activity.getWindowManager().getDefaultDisplay().getWidth(), 600);
                        GarageScene gs = SceneManager.getInstance().loadGarageScene();
                        // Lowers the lift fully and points the camera before the car is placed in
                        // the scene.
                        gs.setLiftHeight(0);
                        gs.setLookAt(-20, 10, 0);
                        // With no car, no actor is loaded and the result is null.
                        if (currentCar != null) {
                            CarType carType = techTree.getCarType(currentCar.typeId);
                            Actor playerCar = ModelManager.getInstance().loadActor(carType.actorFile);
                            CarActor.applyCustomizations(playerCar, currentCar, techTree);
                            gs.setCar(playerCar);
                            os.getRenderer().attachLayer(0, gs);
                            result = os.generateBitmap();
                            // Marked as 320 dpi so the image is scaled as an xhdpi bitmap when it
                            // is drawn.
                            result.setDensity(320);
                        }
                    } catch (AssetLoadException e) {
                        // If the actor fails to load, the result stays null and the header gets no
                        // image.
                        Log.wtf(TAG, "Could not load player car actor", e);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(final Bitmap carBitmap) {
                super.onPostExecute(carBitmap);
                // The bitmap is only used while the fragment is resumed; once it is paused the
                // header may not be visible any more.
                if (isResumed()) {
                    // Recycles any earlier bitmap before it is replaced, so only one rendered
                    // bitmap is held at a time.
                    freeCarBitmap();
                    GarageUpgradeFragment.this.carBitmap = carBitmap;
                    header.setImageBitmap(GarageUpgradeFragment.this.carBitmap);
                    // Make the car fade in.
                    ObjectAnimator.ofFloat(header, "alpha", 0f, 1f).setDuration(500).start();
                } else if (carBitmap != null) {
                    // Came back too late, just free the Bitmap
                    carBitmap.recycle();
                }
                // Set whether or not a bitmap was produced, so CarsEvents that arrive after this
                // never start another render.
                carBitmapGenerated = true;
            }
        };
        loadPlayerCar.execute();
    }

    private void freeCarBitmap() {
        if (carBitmap != null && !carBitmap.isRecycled()) {
            // The image view is cleared first so that it never draws a recycled bitmap.
            header.setImageDrawable(null);
            carBitmap.recycle();
            carBitmap = null;
        }
    }
}
