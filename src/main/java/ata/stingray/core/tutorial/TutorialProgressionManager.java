/*
 * Caches the player's cars, turf progression, drivers and completed tutorial task ids as they
 * arrive on the bus. When a game-state update follows a change to cars, turfs or drivers, it
 * checks every unfinished tech-tree tutorial task against its completion specs. It posts a
 * completion event for each task that meets one of them. Checks need all three caches filled, and
 * completedTaskIds set as well, or no task is examined. Handlers only receive events between
 * resume() and pause(). It also posts PvP tutorial events once own turfs arrive, and back-dates
 * car install times on request.
 */
package ata.stingray.core.tutorial;

import android.os.Handler;
import android.util.SparseArray;

import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.CompleteTutorialTaskEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.GameStateUpdatedEvent;
import ata.stingray.core.events.client.StartTutorialTaskEvent;
import ata.stingray.core.events.client.TurfsEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UnlockedTurfsEvent;
import ata.stingray.core.events.client.UpdateCarLastInstalledTimeEvent;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.TurfProgression;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.techtree.TutorialTask;
import ata.stingray.core.services.DateManager;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TutorialProgressionManager {

    private Bus bus;

    private TutorialManager tutorialManager;
    private Set<Integer> completedTaskIds;

    private SparseArray<Car> ownedCars;
    private SparseArray<TurfProgression> turfProgression;
    private SparseArray<Driver> drivers;
    /**
     * Driver whose exp, stats and pending stats the completion specs are checked against; replaced
     * on every DriversEvent that carries a non-null driver list.
     */
    private Driver currentDriver;

    /**
     * Dirty flags set by the data handlers and cleared after every GameStateUpdatedEvent, so a
     * check runs on a game-state update only if new data came in since the previous one.
     */
    private boolean driversUpdated;
    private boolean turfProgressionUpdated;
    private boolean carsUpdated;

    private StingrayTechTree techTree;
    private DateManager dateManager;


    TutorialProgressionManager(Bus bus,
                               TutorialManager tutorialManager,
                               StingrayTechTree techTree,
                               DateManager dateManager) {
        this.bus = bus;
        this.tutorialManager = tutorialManager;
        this.techTree = techTree;
        this.dateManager = dateManager;
    }


    /**
     * Registering first means events posted from here on reach the handlers. If cached data
     * survived a pause, the check re-runs at once with isOnResume true, so every completion it
     * finds is shown on screen.
     */
    void resume() {
        bus.register(this);
        if(ownedCars != null && turfProgression != null && drivers != null) {
            updateTutorialState(true);
        }
    }

    void pause() {
        bus.unregister(this);
    }

    //--------------------------------------------------------------------------
    // Event Listeners
    //--------------------------------------------------------------------------

    @Subscribe
    public void onTurfsEvent(TurfsEvent event) {
        // Only a non-empty own-turf list triggers this. The runnable is posted to the looper of
        // the thread that built the Handler and runs after 20 ms, completing the first PvP turf
        // task before starting the win task.
        if (event.getOwnTurfs() != null && event.getOwnTurfs().size() > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bus.post(new CompleteTutorialTaskEvent(TutorialTaskNames.PVP_TURF_ONE));
                    bus.post(new StartTutorialTaskEvent(TutorialTaskNames.PVP_TURF_WIN));
                }
            }, 20);
        }
    }

    @Subscribe
    public void onCarsEvent(CarsEvent event) {
        // A null list is ignored, so an empty event never wipes the cached cars or the dirty flag
        // state.
        if (event.cars != null) {
            this.ownedCars = event.cars;
            carsUpdated = true;
        }
    }

    @Subscribe
    public void onTurfProgressionEvent(UnlockedTurfsEvent event) {
        if (event.unlockedTurfs != null) {
            this.turfProgression = event.unlockedTurfs;
            turfProgressionUpdated = true;
        }
    }

    @Subscribe
    public void onDriversEvent(final DriversEvent event) {
        if (event.drivers != null) {
            this.drivers = event.drivers;
            this.currentDriver = event.getCurrentDriver();
            driversUpdated = true;
        }
    }

    @Subscribe
    public void onTutorialStateEvent(final TutorialStateEvent event) {
        // Without a non-null id set here, updateTutorialState examines no task at all.
        if (event.completedTaskIds != null) {
            this.completedTaskIds = event.completedTaskIds;
        }
    }

    @Subscribe
    public void onGameStateUpdatedEvent(GameStateUpdatedEvent event) {
        // Runs only if something changed and all three caches are filled. The flags are cleared
        // even when the check is skipped, so a change seen before all caches arrive does not
        // trigger a later check by itself.
        if ((carsUpdated || turfProgressionUpdated || driversUpdated)
                && ownedCars != null && turfProgression != null && drivers != null) {
            updateTutorialState(false);
        }

        driversUpdated = false;
        turfProgressionUpdated = false;
        carsUpdated = false;
    }


    /**
     * Gathers the names of completable tasks first, then posts one CompleteTutorialTaskEvent per
     * name. isOnResume decides whether the final event is shown on screen.
     */
    private void updateTutorialState(boolean isOnResume) {
        ArrayList<String> unlockedTasks = new ArrayList<>();

        Collection<Integer> taskKeys = techTree.getTutorialTasks().keySet();
        // look through tutorial tasks to see if any can be finished
        for (Integer taskId : taskKeys) {
            // Tasks already in completedTaskIds are skipped, so a task is only reported until the
            // server-side state records it.
            if (completedTaskIds != null && !completedTaskIds.contains(taskId)) {
                TutorialTask task = techTree.getTutorialTasks().get(taskId);
                if (task.actions != null && task.actions.completeAny != null) {
                    int i = 0;
                    // Specs in completeAny are alternatives: every condition inside a spec must
                    // hold, and the first passing spec completes the task.
                    for(i = 0; i < task.actions.completeAny.size(); i++) {
                        TutorialTask.CompletionSpec spec = task.actions.completeAny.get(i);
                        boolean canComplete = true;
                        if (spec.turfsComplete != null) {
                            // Every listed turf must have a progression entry that is completed; a
                            // turf missing from the SparseArray fails the spec.
                            for (Integer turfId : spec.turfsComplete) {
                                TurfProgression prog = turfProgression.get(turfId);
                                if (prog != null && prog.isCompleted()) {
                                    continue;
                                }
                                canComplete = false;
                                break;
                            }
                        }
                        if(spec.turfsBonusCollected != null) {
                            for(Integer turfId : spec.turfsBonusCollected) {
                                TurfProgression prog = turfProgression.get(turfId);
                                // A turf counts toward bonus collection only when it is completed
                                // and its bonusType is 0.
                                if(prog != null && prog.isCompleted() && prog.bonusType == 0) {
                                    continue;
                                }
                                canComplete = false;
                                break;
                            }
                        }
                        // A threshold of zero or less turns this check off.
                        if(spec.driverExpGte > 0 && this.currentDriver.exp < spec.driverExpGte) {
                            canComplete = false;
                        }
                        if(spec.driverStats != null) {
                            int steering;
                            int throttle;
                            int brakeControl;
                            int focus;
                            // With driverStatsCompleted only finished stats count; otherwise
                            // pending training is added. For example, steering 3 with 2 pending
                            // meets a requirement of 5 only when driverStatsCompleted is false.
                            if(spec.driverStatsCompleted) {
                                steering = this.currentDriver.stats.steering;
                                throttle = this.currentDriver.stats.throttle;
                                brakeControl = this.currentDriver.stats.brakeControl;
                                focus = this.currentDriver.stats.focus;
                            } else {
                                steering = this.currentDriver.stats.steering + this.currentDriver.pendingStats.steering;
                                throttle = this.currentDriver.stats.throttle + this.currentDriver.pendingStats.throttle;
                                brakeControl = this.currentDriver.stats.brakeControl + this.currentDriver.pendingStats.brakeControl;
                                focus = this.currentDriver.stats.focus + this.currentDriver.pendingStats.focus;
                            }
                            // Each stat is checked on its own, and a required value of 0 leaves
                            // that stat unchecked.
                            if((spec.driverStats.steering > 0 && steering < spec.driverStats.steering) ||
                                (spec.driverStats.throttle > 0 && throttle < spec.driverStats.throttle) ||
                                (spec.driverStats.brakeControl > 0 && brakeControl < spec.driverStats.brakeControl) ||
                                (spec.driverStats.focus > 0 && focus < spec.driverStats.focus)) {
                                canComplete = false;
                            }
                        }
                        // Sum of all four stats. For example, steering 2, brakeControl 3, throttle
                        // 1 and focus 4 give 10, which meets driverCombinedStatsGte 10 but not 11.
                        if(spec.driverCombinedStatsGte > 0) {
                            int combined = 0;
                            if(spec.driverStatsCompleted) {
                                combined = this.currentDriver.stats.steering + this.currentDriver.stats.brakeControl + this.currentDriver.stats.throttle + this.currentDriver.stats.focus;
                            } else {
                                combined = this.currentDriver.stats.steering + this.currentDriver.pendingStats.steering + this.currentDriver.stats.brakeControl + this.currentDriver.pendingStats.brakeControl + this.currentDriver.stats.throttle + this.currentDriver.pendingStats.throttle + this.currentDriver.stats.focus + this.currentDriver.pendingStats.focus;
                            }
                            if(combined < spec.driverCombinedStatsGte) {
                                canComplete = false;
                            }
                        }
                        if(spec.carParts != null) {
                            // Every listed part type must appear at least once across all owned
                            // cars, in any part list, whether equipped or not; duplicates in the
                            // spec collapse in the set.
                            HashSet<Integer> remaining = new HashSet<>(spec.carParts);
                            for(int j = 0; j < ownedCars.size(); j++) {
                                Car car = ownedCars.valueAt(j);
                                for(List<UserPart> userParts : car.parts.values()) {
                                    for(UserPart part : userParts) {
                                        remaining.remove(part.typeId);
                                    }
                                }
                            }
                            if(remaining.size() > 0) {
                                canComplete = false;
                            }
                        }
                        if(spec.carPartsBuilt != null) {
                            HashSet<Integer> remaining = new HashSet<>(spec.carPartsBuilt);
                            for(int j = 0; j < ownedCars.size(); j++) {
                                Car car = ownedCars.valueAt(j);
                                for(List<UserPart> userParts : car.parts.values()) {
                                    for(UserPart part : userParts) {
                                        // Only parts whose built time is strictly before the
                                        // current server date count as built.
                                        if(part.getBuiltTime() != null && part.getBuiltTime().before(dateManager.getCurrentServerDate())) {
                                            remaining.remove(part.typeId);
                                        }
                                    }
                                }
                            }
                            if(remaining.size() > 0) {
                                canComplete = false;
                            }
                        }
                        if(spec.carPartsInstalledAny != null) {
                            boolean found = false;
                            HashSet<Integer> partIds = new HashSet<>(spec.carPartsInstalledAny);
                            for(int j = 0; j < ownedCars.size(); j++) {
                                Car car = ownedCars.valueAt(j);
                                for(List<UserPart> userParts : car.parts.values()) {
                                    for(UserPart part : userParts) {
                                        // The break leaves only the innermost loop; the outer
                                        // loops keep scanning, but found stays true once any
                                        // equipped part of a listed type is seen.
                                        if(part.equipped && partIds.contains(part.typeId)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(!found) {
                                canComplete = false;
                            }
                        }
                        // Compares the number of owned cars; a threshold of zero or less is
                        // ignored.
                        if(spec.carsCountGte > 0 && ownedCars.size() < spec.carsCountGte) {
                            canComplete = false;
                        }

                        if(canComplete) {
                            // The break below skips the remaining specs, so each task name is
                            // added at most once per check.
                            unlockedTasks.add(task.name);
                            break; // we've completed this tutorial task, no need to check other completion specs
                        }
                    }
                }
            }
        }

        for (int i = 0; i < unlockedTasks.size(); i++) {
            String tutorialTaskName = unlockedTasks.get(i);
            // In a normal update every completion but the last is shown. For example, three tasks
            // post showOnScreen true, true, false; on resume all three post true.
            boolean lastCompletionTask = i == unlockedTasks.size() - 1;
            boolean showOnScreen = isOnResume || !lastCompletionTask;
            bus.post(new CompleteTutorialTaskEvent(tutorialTaskName, showOnScreen));
        }
    }

    @Subscribe
    public void onCheckTutorialPartInstalled(TutorialActions.CheckTutorialPartInstalledRecoveryEvent ev) {
        if(ownedCars != null) {
            Date now = dateManager.getCurrentServerDate();
            for(int i = 0; i < ownedCars.size(); i++) {
                Car car = ownedCars.valueAt(i);
                for(Map.Entry<String,List<UserPart>>entry : car.parts.entrySet()) {
                    for(UserPart userPart : entry.getValue()) {
                        if(userPart.typeId == ev.partTypeId && userPart.getBuiltTime() != null && !now.before(userPart.getBuiltTime())) {
                            // fake that this car finished installing just before the part was built
                            bus.post(new UpdateCarLastInstalledTimeEvent(car.id, userPart.getBuiltTime().getTime() - 1));
                        }
                    }
                }
            }
        }
    }
}
