/*
 * Reveals newly obtained parts of the car shown in the garage, one at a time. CarsEvent supplies
 * the car data and NewCarPartCountsEvent supplies the new part ids. onNewPartsEvent turns the
 * current car's ids into UserPart objects in a FIFO queue, and unveilNewPart posts a popup for the
 * head of that queue. A popup closes only when an equip, sell or replace result for that same part
 * arrives on the bus, and that result pulls the next part. When the queue runs out, the garage is
 * shown again, with an upgrade effect if any revealed part was equipped, and the seen time is
 * saved. resume loads the history and registers on the bus; pause undoes both.
 */
package ata.stingray.app.fragments.garage;

import android.util.Log;
import android.util.SparseArray;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.util.CallbackCreator;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.DisplayNewPartPopupEvent;
import ata.stingray.core.events.client.NewCarPartCountsEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEffectEvent;
import ata.stingray.core.events.client.navigation.DisplayGarageEvent;
import ata.stingray.core.events.server.car.EquipPartEvent;
import ata.stingray.core.events.server.car.ReplaceOldPartEvent;
import ata.stingray.core.events.server.car.SellPartEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.PartsSeenHistory;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.services.CarPartManager;
import ata.stingray.core.services.DateManager;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

public class GarageNewPartArbiter {
    public static final String TAG = GarageNewPartArbiter.class.getCanonicalName();

    CarPartManager carPartManager;
    Bus bus;
    StingrayTechTree stingrayTechTree;
    DateManager dateManager;
    StingrayAssetManager stingrayAssetManager;
    StingrayClient stingrayClient;
    CallbackCreator cbCreator;
    PartsSeenHistory partsSeenHistory;

    /**
     * Latest cars keyed by car id, from CarsEvent. Until the first event it is null, so setup can
     * only record the id and onCarsEvent finishes selecting the car.
     */
    private SparseArray<Car> cars;

    /**
     * -1 means no car is selected, and every handler that queues parts checks for it first.
     */
    private int currentCarId;
    private Car currentCar;

    /**
     * True from the first popup until the queue drains. While it is true, reset does nothing, so
     * calling setup during a reveal keeps the queue and the open popup.
     */
    private boolean busyUnveiling;

    /**
     * Categories are scanned in this order, so parts are queued and shown category by category in
     * this sequence.
     */
    private String[] categories = new String[]{"Engine", "Exhaust", "Handling", "Drivetrain", "Body", "Tires"};

    private Queue<UserPart> newUserPartsQueue = new LinkedList<>();
    /**
     * The part whose popup is open. Bus results are matched against it by id to decide when to
     * move on.
     */
    private UserPart unveilingUserPart;

    /**
     * Set when any part in the current reveal was equipped. It selects the upgrade effect when the
     * garage is redisplayed.
     */
    private boolean newPartEquipped;

    @Inject
    public GarageNewPartArbiter(
            CarPartManager carPartManager,
            Bus bus,
            StingrayTechTree stingrayTechTree,
            DateManager dateManager,
            StingrayAssetManager stingrayAssetManager,
            StingrayClient stingrayClient,
            CallbackCreator cbCreator
    ) {
        this.carPartManager = carPartManager;
        this.bus = bus;
        this.stingrayTechTree = stingrayTechTree;
        this.dateManager = dateManager;
        this.stingrayAssetManager = stingrayAssetManager;
        this.stingrayClient = stingrayClient;
        this.cbCreator = cbCreator;
    }

    public void resume() {
        try {
            // If the asset is missing, the error is logged and partsSeenHistory keeps its previous
            // value, which is null after pause.
            partsSeenHistory = stingrayAssetManager.getJsonObject("seen_built_parts.json", PartsSeenHistory.class);
        } catch (AssetNotFoundException e) {
            Log.e(TAG, "Missing essential file", e);
        }
        bus.register(this);
    }

    public void pause() {
        bus.unregister(this);
        partsSeenHistory = null;
    }

    public void setup(int carId) {
        // Clears the previous car's state, unless a reveal is running.
        this.reset();
        this.currentCarId = carId;
        if (this.cars != null && this.currentCarId != -1) {
            // Cases: when not busy, reset has nulled currentCar, so the car is looked up and
            // scanned. When busy with the same id, only the car object is refreshed. When busy
            // with a different id, the new car is scanned and its parts join the existing queue.
            if (this.currentCar == null || this.currentCarId != this.currentCar.id) {
                this.currentCar = this.cars.get(this.currentCarId);
                // Fresh counts from CarPartManager are fed straight into the handler rather than
                // waiting for a bus post.
                this.onNewPartsEvent(this.carPartManager.produceNewPartCounts());
                return;
            } else {
                this.currentCar = this.cars.get(this.currentCarId);
                return;
            }
        }
    }

    public void reset() {
        if (!this.busyUnveiling) {
            this.currentCarId = -1;
            this.currentCar = null;
            this.newPartEquipped = false;
            this.newUserPartsQueue.clear();
        }
    }

    @Subscribe
    public void onCarsEvent(CarsEvent event) {
        // Events without cars are ignored, so the previous map stays.
        if (event.cars != null) {
            this.cars = event.cars;

            // Mirrors setup. When setup ran before any cars were known, this is where the first
            // scan happens.
            if (this.currentCarId != -1) {
                if (this.currentCar == null || this.currentCarId != this.currentCar.id) {
                    this.currentCar = this.cars.get(this.currentCarId);
                    this.onNewPartsEvent(this.carPartManager.produceNewPartCounts());
                    return;
                } else {
                    this.currentCar = this.cars.get(this.currentCarId);
                }
            }
        }
    }

    @Subscribe
    public void onNewPartsEvent(NewCarPartCountsEvent event) {
        if (this.currentCarId != -1 && this.currentCar != null && event.newParts != null) {
            // Queue the new parts of the current car that are not queued or being unveiled yet.
            for (String category : this.categories) {
                List<Integer> userPartIds = event.getNewPartIds(this.currentCar.id, category);
                if (userPartIds != null && userPartIds.size() > 0) {
                    List<UserPart> userCarPartList = this.currentCar.parts.get(category);
                    // Indexes the car's parts in this category by id, so the ids from the event
                    // resolve to UserPart objects.
                    SparseArray<UserPart> userCarPartMap = new SparseArray<>();
                    for (UserPart userPartItem : userCarPartList) {
                        userCarPartMap.put(userPartItem.id, userPartItem);
                    }

                    for (Integer userPartItemId : userPartIds) {
                        UserPart userPartItem = userCarPartMap.get(userPartItemId);
                        if (!this.newUserPartsQueue.contains(userPartItem)) {
                            // Skips the part already on screen. Example: the popup is open for
                            // part 7 and new counts list 7 and 9, so only 9 is queued.
                            if (this.unveilingUserPart != null && userPartItem.id != this.unveilingUserPart.id ||
                                    this.unveilingUserPart == null) {
                                this.newUserPartsQueue.add(userPartItem);
                            }
                        }
                    }
                }
            }

            // If a popup is already open, new entries wait until it is resolved.
            if (!this.busyUnveiling) {
                this.unveilNewPart();
            }
        }
    }

    private void unveilNewPart() {
        // poll returns null when the queue is empty, which ends the reveal.
        this.unveilingUserPart = this.newUserPartsQueue.poll();

        if (this.unveilingUserPart == null) {
            // Redisplays the garage and saves the history only if at least one popup was actually
            // shown.
            if (this.busyUnveiling) {
                if (this.newPartEquipped) {
                    this.bus.post(
                            new DisplayGarageEvent(this.currentCarId).chain(
                                    new DisplayGarageEffectEvent(DisplayGarageEffectEvent.Effect.UPGRADE)));
                } else {
                    this.bus.post(new DisplayGarageEvent(this.currentCarId));
                }
                this.savePartSeen();
            }
            this.busyUnveiling = false;
            this.newPartEquipped = false;
        } else {
            this.busyUnveiling = true;
            // Nothing advances until an equip, sell or replace result for this part arrives.
            this.bus.post(new DisplayNewPartPopupEvent(this.unveilingUserPart, this.currentCarId));
        }
    }

    @Subscribe
    public void onEquipPartEvent(EquipPartEvent event) {
        // A failed result leaves the popup in place.
        if (event.error == null) {
            // Results for other parts do not advance the reveal.
            if (this.unveilingUserPart != null && this.unveilingUserPart.id == event.equippedPartId) {
                this.newPartEquipped = true;
                this.unveilNewPart();
            }
        }
    }

    @Subscribe
    public void onSellPartEvent(SellPartEvent event) {
        if (event.error == null) {
            if (this.unveilingUserPart != null && this.unveilingUserPart.id == event.soldPartId) {
                this.unveilNewPart();
            }
        }
    }

    @Subscribe
    public void onSellAndEquipPartEvent(ReplaceOldPartEvent event) {
        // A replace result carries both ids. If the shown part was equipped, that counts as an
        // upgrade; if it was sold, the reveal just moves on.
        if (event.error == null && this.unveilingUserPart != null) {
            if (this.unveilingUserPart.getId() == event.equippedPartId) {
                this.newPartEquipped = true;
                this.unveilNewPart();
            } else if (this.unveilingUserPart.getId() == event.soldPartId) {
                this.unveilNewPart();
            }
        }
    }

    public void savePartSeen() {
        // Records the server time as the last install time for this car id, then persists the
        // history through CarPartManager.
        partsSeenHistory.lastInstalled.put(currentCarId, dateManager.getCurrentServerTimeMillis());
        carPartManager.savePartsSeen(partsSeenHistory);
    }
}
