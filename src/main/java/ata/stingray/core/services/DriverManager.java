/*
 * Keeps driver state fresh on the client by reacting to DriversEvent posts from the Otto bus while
 * registered between resume and pause. For each driver it posts delayed Handler tasks that refetch
 * the driver from StingrayClient when the next energy unit arrives or when stat training
 * completes. The energy and training id sets keep each driver to at most one pending task of each
 * kind. It also schedules or cancels the training-finished and energy-full local notifications and
 * stores the current driver's avatar in shared preferences. The energy helpers derive regenerated
 * energy from server time, the driver's last update stamp and the server config.
 */
package ata.stingray.core.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import ata.apekit.notification.local.LocalNotificationManager;
import ata.apekit.util.CallbackCreator;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.notification.DriverTrainingFinishedNotification;
import ata.stingray.core.notification.EnergyFullNotification;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.StingrayConfig;
import ata.stingray.core.tutorial.TutorialManager;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.HashSet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DriverManager {
    public static final String AVATAR_PREFERENCES = "avatar_preferences";
    public static final String PREFS_CURRENT_AVATAR_ID = "current_avatar_id";
    public static final String PREFS_CURRENT_AVATAR_TYPE = "current_avatar_type";

    protected Context context;

    protected StingrayClient stingrayClient;
    protected LocalNotificationManager localNotificationManager;
    protected Bus bus;
    protected DateManager dateManager;
    protected CallbackCreator cbCreator;
    protected TutorialManager tutorialManager;
    protected ConfigManager configManager;

    private HashSet<Integer> statsSet = new HashSet<Integer>();
    /**
     * Ids of drivers with a pending training-completion refetch; an id is added when the task is
     * posted and removed when it runs.
     */
    private HashSet<Integer> trainingSet = new HashSet<Integer>();
    /**
     * Same role as trainingSet, for refetches timed to the driver's next energy unit.
     */
    private HashSet<Integer> energySet = new HashSet<Integer>();
    /**
     * Created on the constructing thread, so the delayed refetches run on that thread's looper.
     */
    private Handler handler = new Handler();

    @Inject
    public DriverManager(Bus bus, StingrayClient stingrayClient, Context context,
                         DateManager dateManager, CallbackCreator cbCreator,
                         LocalNotificationManager localNotificationManager,
                         TutorialManager tutorialManager, ConfigManager configManager) {
        this.bus = bus;
        this.stingrayClient = stingrayClient;
        this.context = context;
        this.dateManager = dateManager;
        this.cbCreator = cbCreator;
        this.localNotificationManager = localNotificationManager;
        this.tutorialManager = tutorialManager;
        this.configManager = configManager;
    }

    public void resume() {
        this.bus.register(this);
    }

    public void pause() {
        this.bus.unregister(this);
    }

    @Subscribe
    public void onDriverEvent(DriversEvent ev) {
        if (ev.drivers != null) {
            for (int i = 0; i < ev.drivers.size(); i++) {
                int key = ev.drivers.keyAt(i);
                final Driver driver = ev.drivers.get(key);
                // Drivers whose energy is not full
                if (driver.energy < getMaxEnergy() && !energySet.contains(driver.id)) {
                    // Marking the id before posting keeps later events from stacking another timer
                    // for the same driver until this one fires.
                    energySet.add(driver.id);
                    // The delay is the next tick in server seconds converted to milliseconds,
                    // minus the current server time in milliseconds; e.g. 700 s elapsed with a 300
                    // s regen time gives a 200 s delay.
                    handler.postDelayed(new DriverRunnable(driver.id) {
                        @Override
                        public void run() {
                            // The refetch result is delivered as a GameStateEvent through the
                            // callback; freeing the id afterwards lets a later DriversEvent
                            // schedule the next tick.
                            stingrayClient.getDriver(driver_id, cbCreator.forEvent(GameStateEvent.class));
                            energySet.remove(driver_id);
                        }
                    }, getNextEnergyUpdateTime(driver) * 1000 - dateManager.getCurrentServerTimeMillis());
                }

                // Drivers currently in stat training
                if (driver.statsCompletionTime > 0 && (driver.statsCompletionTime * 1000) > dateManager
                        .getCurrentServerTimeMillis()) {
                    // Only the timer is guarded by trainingSet; the notification below is
                    // scheduled again on every event while training is in progress.
                    if (!trainingSet.contains(driver.id)) {
                        trainingSet.add(driver.id);
                        handler.postDelayed(new DriverRunnable(driver.id) {
                            @Override
                            public void run() {
                                stingrayClient.getDriver(driver_id, cbCreator.forEvent(GameStateEvent.class));
                                trainingSet.remove(driver_id);
                            }
                        }, driver.statsCompletionTime * 1000 - dateManager.getCurrentServerTimeMillis());
                    }
                    // The server completion time is converted to client time so the notification
                    // fires by the device clock.
                    localNotificationManager.schedule(new DriverTrainingFinishedNotification(driver, new Date(
                            dateManager.getClientTime(driver.statsCompletionTime * 1000))));
                } else localNotificationManager.cancel(new DriverTrainingFinishedNotification(driver, new Date()));
            }

            Driver currentDriver = ev.getCurrentDriver();

            if (currentDriver != null) {
                // Save the current driver's avatar in preferences
                SharedPreferences prefs = context.getSharedPreferences(AVATAR_PREFERENCES, Context.MODE_PRIVATE);
                prefs.edit()
                        .putInt(PREFS_CURRENT_AVATAR_TYPE, currentDriver.avatarType)
                        .putInt(PREFS_CURRENT_AVATAR_ID, currentDriver.avatarId)
                        .commit();

                // Zero means energy is already full, because getEnergyFilledTime returns 0 in that
                // case.
                long fuelFullTime = getEnergyFilledTime(currentDriver) * 1000;

                // The earlier energy-full notification is cancelled first so the one scheduled
                // below replaces it.
                localNotificationManager.cancel(new EnergyFullNotification(new Date()));

                if (fuelFullTime > 0) {
                    long fuelFullTimeClient = dateManager.getClientTime(fuelFullTime);
                    localNotificationManager.schedule(
                            new EnergyFullNotification(new Date(fuelFullTimeClient)), 1000 * 60 * 60 * 24);
                } else {
                    // When energy is full, the reminder is set one day after the current device
                    // time; both branches pass one day in milliseconds as the second argument.
                    long dayAfter = new Date().getTime() + (1000 * 60 * 60 * 24);
                    localNotificationManager.schedule(new EnergyFullNotification(new Date(dayAfter)), 1000 * 60 * 60 * 24);
                }
            }
        }
    }

    public int getMaxEnergy() {
        StingrayConfig serverConfig = configManager.getServerConfig();
        return serverConfig.maxEnergy;
    }

    public int getEnergyRegenTime() {
        return configManager.getServerConfig().energyRegenTime;//seconds per unit
    }

    public int getEnergy(Driver driver) {
        // Counts whole regen periods since the energy stamp in server seconds and clamps the
        // result to 0..max; e.g. energy 3, a 300 s regen time and 700 s elapsed give 3 + 2 = 5.
        // Requires a nonzero regen time, since it divides by it.
        long timeDiff = dateManager.getCurrentServerTimeMillis() / 1000 - driver.energyLastUpdatedDate;
        return (int) Math.max(0, Math.min(getMaxEnergy(), driver.energy + timeDiff / getEnergyRegenTime()));
    }

    public long getNextEnergyUpdateTime(Driver driver) {
        long timeDiff = dateManager.getCurrentServerTimeMillis() / 1000 - driver.energyLastUpdatedDate;
        // Returns the server second when the next unit arrives: the regen time minus the part of
        // the current period already passed, plus now; e.g. 700 s elapsed with a 300 s regen time
        // gives now + 200.
        return getEnergyRegenTime() - (timeDiff % getEnergyRegenTime()) + dateManager.getCurrentServerTimeMillis() / 1000;
    }

    public long getEnergyFilledTime(Driver driver) {
        int currentEnergy = getEnergy(driver);
        if (currentEnergy < getMaxEnergy()) {
            long currentTime = dateManager.getCurrentServerTimeMillis() / 1000;
            long timeDiff = currentTime - driver.energyLastUpdatedDate;
            int unitsToFill = getMaxEnergy() - currentEnergy;
            // Adds full periods for all but one missing unit to the remainder of the current
            // period; e.g. max 10, energy 5, a 300 s regen time and 700 s elapsed give now + 4*300
            // + 200 = now + 1400.
            return (unitsToFill - 1) * getEnergyRegenTime() + (getEnergyRegenTime() - (timeDiff % getEnergyRegenTime())) + dateManager
                    .getCurrentServerTimeMillis() / 1000;
        } else return 0;
    }

    /**
     * Carries the driver id into the posted tasks so each run refetches the driver it was created
     * for.
     */
    public static abstract class DriverRunnable implements Runnable {
        protected int driver_id;

        public DriverRunnable(int driver_id) {
            this.driver_id = driver_id;
        }

    }
}
