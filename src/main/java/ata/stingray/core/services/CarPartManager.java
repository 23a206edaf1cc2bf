/*
 * Keeps track of each car's parts that are still being built and counts the parts that are new or
 * ready to install for each car and part category. A CarsEvent caches the cars, schedules a
 * delayed PartReadyRunnable and a local notification for each part still building, and finishes
 * parts it was tracking that are now built. A ComponentsEvent caches the component inventory. Both
 * events then recompute the counts against a seen-history JSON asset and post the results on the
 * bus. The bus is registered from resume to pause, and the runnables do nothing unless setActivity
 * has supplied an activity.
 */
package ata.stingray.core.services;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.notification.local.LocalNotificationManager;
import ata.apekit.util.ApeLog;
import ata.stingray.R;
import ata.stingray.app.GameActivity;
import ata.stingray.app.fragments.garage.GarageBaseFragment;
import ata.stingray.core.AccountStore;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ComponentsEvent;
import ata.stingray.core.events.client.GameStateUpdatedEvent;
import ata.stingray.core.events.client.NewCarPartCountsEvent;
import ata.stingray.core.events.client.PartsUnderConstructionEvent;
import ata.stingray.core.events.client.UpdateCarLastInstalledTimeEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.client.transients.EnqueueTransientNotificationEvent;
import ata.stingray.core.notification.CarPartReadyNotification;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.PartsSeenHistory;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.UserPartComponent;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartComponent;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CarPartManager {

    public static final String TAG = CarPartManager.class.getCanonicalName();

    protected Context context;
    protected Bus bus;
    protected Activity activity;
    protected DateManager dateManager;
    protected AccountStore accountStore;
    protected StingrayTechTree techTree;
    protected StingrayAssetManager stingrayAssetManager;
    protected LocalNotificationManager localNotificationManager;

    // Car Id -> PartCategory -> List of new part IDs in that category
    private HashMap<Integer, HashMap<String, List<Integer>>> newParts = new HashMap<Integer, HashMap<String, List<Integer>>>();
    // Car Id -> PartCategory -> # parts ready to equip but have not been viewed in the category
    private HashMap<Integer, HashMap<String, Integer>> partsReady = new HashMap<Integer, HashMap<String, Integer>>();
    // Car Id -> Car
    private SparseArray<Car> cars = new SparseArray<Car>();
    // Component Id -> UserPartComponent
    private SparseArray<UserPartComponent> components = new SparseArray<UserPartComponent>();

    /**
     * Keyed by user part id. A part is added when a CarsEvent shows it still building, and removed
     * only when its PartReadyRunnable runs with an activity present.
     */
    private SparseArray<UserPart>  userPartsUnderConstruction = new SparseArray<UserPart>();

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds this singleton, and the part-ready runnables run on that thread.
     */
    private Handler handler = new Handler();

    @Inject
    public CarPartManager(
            Context context,
            Bus bus,
            AccountStore accountStore,
            DateManager dateManager,
            StingrayTechTree techTree,
            StingrayAssetManager stingrayAssetManager,
            LocalNotificationManager localNotificationManager) {
        this.context = context;
        this.bus = bus;
        this.accountStore = accountStore;
        this.dateManager = dateManager;
        this.techTree = techTree;
        this.stingrayAssetManager = stingrayAssetManager;
        this.localNotificationManager = localNotificationManager;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void resume() {
        bus.register(this);
    }

    /**
     * Clearing the activity makes any PartReadyRunnable that fires while paused do nothing, so its
     * part stays tracked until a later CarsEvent.
     */
    public void pause() {
        bus.unregister(this);
        activity = null;
    }

    /**
     * The same car list may arrive many times, so each call rebuilds the pending timers from
     * scratch.
     */
    @Subscribe
    public void onCarsEvent(CarsEvent ev) {
        if (ev.cars != null) {
            this.cars = ev.cars;

            // Cancels every PartReadyRunnable still pending from an earlier CarsEvent, so the loop
            // below schedules each building part only once.
            handler.removeCallbacksAndMessages(null);
            Date currentDate = dateManager.getCurrentServerDate();

            // get all parts currently under construction for each car
            for (int i = 0; i < ev.cars.size(); i++) {
                Car car = ev.cars.valueAt(i);
                for (List<UserPart> categoryParts : car.parts.values()) {
                    for (UserPart userPart : categoryParts) {
                        Date builtTime = userPart.getBuiltTime();
                        // The built time is compared with server time. For example, a part built
                        // at 12:00:30 server time, seen at 12:00:00, is still building and gets a
                        // delay of 30000 ms.
                        if (builtTime != null && builtTime.after(currentDate)) {

                            // mark part as under construction
                            userPartsUnderConstruction.put(userPart.id, userPart);

                            // Time left in milliseconds before part ready
                            long delayMillis = builtTime.getTime() - currentDate.getTime();

                            // execute display part ready notification when it's become ready
                            handler.postDelayed(new PartReadyRunnable(userPart, car, true), delayMillis);

                            // Create & queue a local notification to fire when the part is finished.
                            // Convert Built Time to client time.
                            Date clientBuildTime = dateManager.getClientDate(builtTime);
                            // Built time is in server time and the notification is scheduled on
                            // the device, which is why it was converted with getClientDate first.
                            CarPartReadyNotification notification = new CarPartReadyNotification(
                                    userPart.getType(techTree),
                                    userPart.getPartCategory(techTree),
                                    clientBuildTime
                            );
                            localNotificationManager.schedule(notification);

                        }
                        // part was under construction, but isn't anymore
                        else if(userPartsUnderConstruction.get(userPart.id)!=null){
                            // Runs at once on this thread. postCarEvent is false, so no CarsEvent
                            // or GameStateUpdatedEvent is posted from inside this handler.
                            new PartReadyRunnable(userPart,car,false).run();
                        }
                    }
                }
            }

            updateNewPartCounts(cars, components);
        }
    }

    @Subscribe
    public void onComponentsEvent(ComponentsEvent ev) {
        if (ev.components != null) {
            this.components = ev.components;

            updateNewPartCounts(cars, components);
        }
    }

    /**
     * Stores the given timestamp as the car's baseline. Saving also recomputes the counts, so
     * parts built before this time stop counting as new.
     */
    @Subscribe
    public void onUpdateCarLastInstalledTimeEvent(UpdateCarLastInstalledTimeEvent ev) {
        PartsSeenHistory partsSeen = getPartsSeenHistory();

        if (partsSeen.lastInstalled == null) {
            partsSeen.lastInstalled = new HashMap<Integer, Long>();
        }

        partsSeen.lastInstalled.put(ev.carId, ev.timestampMillis);

        savePartsSeen(partsSeen);
    }

    /**
     * Returns a fresh empty history when the asset is missing or reads as null, so callers always
     * get an object.
     */
    private PartsSeenHistory getPartsSeenHistory() {
        PartsSeenHistory partsSeen = null;
        try {
            partsSeen = (PartsSeenHistory) stingrayAssetManager.getJsonObject("seen_built_parts.json", PartsSeenHistory.class);
        } catch (AssetNotFoundException e){
            ApeLog.logException(e);
        }

        if (partsSeen == null) {
            partsSeen = new PartsSeenHistory();
        }

        return partsSeen;
    }

    /**
     * Returns early, without posting, if either cache is null.
     */
    private void updateNewPartCounts(SparseArray<Car> cars, SparseArray<UserPartComponent> components) {
        if (cars == null || components == null) {
            return;
        }

        long currentTime = dateManager.getCurrentServerTimeMillis();

        PartsSeenHistory partsSeen = getPartsSeenHistory();

        if (partsSeen == null) {
            return;
        }

        if (partsSeen.lastInstalled == null) {
            partsSeen.lastInstalled = new HashMap<Integer, Long>();
        }

        // Any car with no baseline, or a zero one, gets the current server time as its baseline
        // and an empty per-category view map, so its existing parts are not counted as new.
        boolean shouldSave = false;
        for (int i = 0; i < cars.size(); i++) {
            Car car = cars.valueAt(i);
            if (!partsSeen.lastInstalled.containsKey(car.id) ||
                    partsSeen.lastInstalled.get(car.id) == 0) {
                partsSeen.lastInstalled.put(car.id, dateManager.getCurrentServerTimeMillis());
                partsSeen.lastViewedCategory.put(car.id, new HashMap<String, Long>());
                shouldSave = true;
            }
        }

        // savePartsSeen calls back into this method. By then every car has a non-zero baseline, so
        // the nested call computes and posts the counts, and this call posts nothing itself.
        if (shouldSave) {
            savePartsSeen(partsSeen);
        } else {
            for (int i = 0; i < cars.size(); i++) {
                Car car = cars.valueAt(i);

                HashMap<String, List<Integer>> carNewParts = newParts.get(car.id);
                if (carNewParts == null) {
                    carNewParts = new HashMap<String, List<Integer>>();
                    newParts.put(car.id, carNewParts);
                }

                // Rebuilt fully on each pass, and every category of the car gets a list, even an
                // empty one.
                carNewParts.clear();

                Iterator<Map.Entry<String,List<UserPart>>> iter = car.parts.entrySet().iterator();
                // get all parts that are newer than the last time we saw parts for the car
                while (iter.hasNext()) {
                    Map.Entry<String,List<UserPart>> pairs = iter.next();

                    List<Integer> newPartIds = new ArrayList<Integer>();

                    for (UserPart part : pairs.getValue()) {
                        // New means built after the baseline, already built by now, and not
                        // equipped. For example, with a baseline of 1000, a part built at 1500
                        // counts at time 2000 but not at time 1400, when it is still building.
                        if (part.getBuiltTime() != null
                                && new Date(partsSeen.lastInstalled.get(car.id)).before(part.getBuiltTime())
                                && currentTime >= part.getBuiltTime().getTime()
                                && !part.equipped){
                            newPartIds.add(part.id);
                        }
                    }

                    carNewParts.put(pairs.getKey(), newPartIds);
                }

                HashMap<String, Integer> carReadyParts = partsReady.get(car.id);
                if (carReadyParts == null) {
                    carReadyParts = new HashMap<String, Integer>();
                    partsReady.put(car.id, carReadyParts);
                }

                carReadyParts.clear();

                CarType carType = techTree.getCarType(car.typeId);
                // A car type missing from the tech tree leaves that car's ready counts empty,
                // because the map was cleared just above.
                if (carType == null)
                    continue;

                // determine which parts are ready to install per category
                for (Map.Entry<String, List<Integer>> pair : carType.parts.entrySet()) {
                    int numReadyParts = 0;

                    Date lastViewedTime;
                    if (partsSeen.lastViewedCategory.get(car.id) != null &&
                            partsSeen.lastViewedCategory.get(car.id).get(pair.getKey()) != null) {
                        lastViewedTime = new Date(partsSeen.lastViewedCategory.get(car.id).get(pair.getKey()));
                    } else {
                        // A category never viewed uses the epoch, so any component change counts
                        // as unseen.
                        lastViewedTime = new Date(0);
                    }

                    for (Integer partId : pair.getValue()) {
                        Part part = techTree.getPart(partId);

                        // A part is ready only if every active component has a non-zero count and
                        // at least one was modified after the category was last viewed. For
                        // example, component A with count 2 modified after the view and component
                        // B with count 0 hits the break, so the part is not counted.
                        boolean hasAllComponents = true;
                        boolean componentInventoryChanged = false;
                        for (PartComponent component : part.getActivePartComponents()) {
                            if (components.get(component.id) == null
                                    || components.get(component.id).count == 0) {
                                hasAllComponents = false;
                                break;
                            }
                            if (lastViewedTime.before(components.get(component.id).getLastModifiedDate())
                                    || componentInventoryChanged) {
                                componentInventoryChanged = true;
                            }
                        }

                        // isPartAvailable also has to pass, so a stage the car has already passed
                        // in that category is not counted.
                        if (hasAllComponents && isPartAvailable(car, part)
                                && componentInventoryChanged) {
                            numReadyParts++;
                        }
                    }

                    carReadyParts.put(pair.getKey(), numReadyParts);
                }
            }

            // Both events go out only after every car has been recomputed.
            bus.post(produceNewPartCounts());
            bus.post(producePartsUnderConstruction());
        }
    }

    /**
     * Writing the history also recomputes and reposts the counts, so callers need not do it
     * themselves. A failed write is logged and skips the recompute.
     */
    public void savePartsSeen(PartsSeenHistory partsSeen) {
        try {
            stingrayAssetManager.writeJsonObject("seen_built_parts.json", partsSeen);

            updateNewPartCounts(cars, components);
        } catch (AssetNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Finds the car's owned parts through the category name from the tech tree. The candidate is
     * unavailable if any owned part in that category has a higher stage. For example, owning stage
     * 3 rules out stage 2, but stage 3 is still allowed.
     */
    private boolean isPartAvailable(Car car, Part part) {
        boolean isPartAvailable = true;
        String categoryName = techTree.getPartCategory(part.categoryId).category;

        List<UserPart> userParts = car.parts.get(categoryName);

        if (userParts != null) {
            for (UserPart userPart : userParts) {
                Part userPartType = techTree.getPart(userPart.typeId);
                if (userPartType.categoryId == part.categoryId
                        && userPartType.stage > part.stage) {
                    isPartAvailable = false;
                    break;
                }
            }
        }

        return isPartAvailable;
    }

    /**
     * Otto also calls this to give new subscribers the current counts when they register.
     */
    @Produce
    public NewCarPartCountsEvent produceNewPartCounts() {
        return new NewCarPartCountsEvent(newParts, partsReady);
    }

    @Produce
    public PartsUnderConstructionEvent producePartsUnderConstruction() {
        return new PartsUnderConstructionEvent(userPartsUnderConstruction);
    }

    /**
     * Marks a part as finished. If the garage fragment is not showing, it also queues an in-game
     * notice, and tapping it opens the garage for the car.
     */
    private class PartReadyRunnable implements Runnable {
        private UserPart userPart;
        private Car car;
        private boolean postCarEvent;

        private PartReadyRunnable(UserPart userPart, Car car, boolean postCarEvent) {
            this.userPart = userPart;
            this.car = car;
            this.postCarEvent = postCarEvent;
        }

        @Override
        public void run() {
            // The activity must be a GameActivity, because it is cast to reach the fragment
            // manager.
            if (activity != null) {

                // remove part from 'under construction' list
                userPartsUnderConstruction.remove(userPart.id);
                bus.post(producePartsUnderConstruction());

                Fragment garageFrag = ((GameActivity) activity).getSupportFragmentManager().findFragmentByTag(GarageBaseFragment.TAG);
                if (garageFrag == null) {
                    bus.post(new EnqueueTransientNotificationEvent(
                            new DisplayTransientNotification(
                                    R.drawable.news_alert_icon,
                                    context.getString(
                                            R.string.part_ready_message,
                                            userPart.getPartCategory(techTree).subCategory,
                                            userPart.getPartName(techTree),
                                            car.model),
                                    null, new Runnable() {
                                @Override
                                public void run() {
                                    bus.post(new DisplayGarageEvent(car.id));
                                }
                            }
                    )));
                }

                // Only the timed path sets this, so the account store reposts the cars and the
                // game state is refreshed once the part finishes.
                if (postCarEvent) {
                    bus.post(accountStore.produceCarsEvent());
                    bus.post(new GameStateUpdatedEvent());
                }
            }
        }
    }
}
