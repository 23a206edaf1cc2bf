/*
 * Keeps the client-side copy of the player's account state and republishes it on an Otto bus.
 * Server responses arrive as a GameStateEvent in onGameStateUpdate, which passes each non-null
 * section to an update method. Each update method stores the data, mostly merged by id into
 * SparseArrays, and then posts the event built by the matching @Produce method, so subscribers
 * that register later also get the latest snapshot. The current city and each city's selected car
 * are saved through ConfigManager and checked again by the getters against the unlocked cities and
 * owned cars. City and district unlocks seen in later updates are held as pending until they are
 * cleared.
 */
package ata.stingray.core;

import android.content.Context;
import android.util.SparseArray;

import ata.apekit.resources.User;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.AreasEvent;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.core.events.client.CarsEvent;
import ata.stingray.core.events.client.ComponentsEvent;
import ata.stingray.core.events.client.CratesEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.GameStateUpdatedEvent;
import ata.stingray.core.events.client.MarketplaceConfigEvent;
import ata.stingray.core.events.client.NosStateEvent;
import ata.stingray.core.events.client.PendingCityEvent;
import ata.stingray.core.events.client.PendingDistrictEvent;
import ata.stingray.core.events.client.ServerOffsetEvent;
import ata.stingray.core.events.client.StatusMessageChangedEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.TurfsEvent;
import ata.stingray.core.events.client.UnlockedBoostsEvent;
import ata.stingray.core.events.client.UnlockedCarPromosEvent;
import ata.stingray.core.events.client.UnlockedCitiesEvent;
import ata.stingray.core.events.client.UnlockedTurfsEvent;
import ata.stingray.core.events.client.UpdateCurrentCarEvent;
import ata.stingray.core.events.client.UpdateCurrentCityEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfsEvent;
import ata.stingray.core.events.server.GameStateEvent;
import ata.stingray.core.resources.Area;
import ata.stingray.core.resources.BankAccount;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Crate;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.MarketplaceConfig;
import ata.stingray.core.resources.NosState;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.TurfProgression;
import ata.stingray.core.resources.UserPartComponent;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AccountStore {

    private static final String TAG = AccountStore.class.getCanonicalName();

    public BankAccount bankAccount;

    private User user;
    private List<Area> areas;
    /**
     * Maps a city id to the ids of its unlocked districts. A city counts as unlocked when it has a
     * key here.
     */
    private SparseArray<List<Integer>> unlockedCities;

    private String statusMessage;

    /**
     * Turfs keyed first by city id and then by turf id. ownTurfs holds the ones owned by the
     * current user, keyed by turf id.
     */
    private SparseArray<SparseArray<Turf>> turfs;
    private SparseArray<Turf> ownTurfs;

    public SparseArray<Car> cars;
    private SparseArray<Driver> drivers;
    private SparseArray<Crate> crates;
    private SparseArray<UserPartComponent> components;
    private SparseArray<NosState> nos;

    private SparseArray<TurfProgression> unlockedTurfs;

    private int currentCityId;
    /**
     * Selected car id for each city id.
     */
    private SparseArray<Integer> currentCars;

    /**
     * District ids newly unlocked in pendingDistrictsCity but not yet merged into unlockedCities.
     * A city value of -1 means nothing is pending.
     */
    private Set<Integer> pendingDistricts;
    private int pendingDistrictsCity;
    private boolean driversUpdated;
    private boolean carUpdated;
    private boolean unlockedCitiesPopulated;
    private MarketplaceConfig marketplaceConfig;
    /**
     * Server clock minus local clock, in milliseconds.
     */
    private long serverOffset;

    private List<Integer> unlockedBoosts;
    /**
     * City unlocked by the latest update and not yet acknowledged. -1 means none.
     */
    private int pendingCityId;
    private List<Integer> unlockedCarPromos;
    private int noticesLastViewedId;

    protected Context context;
    protected Bus bus;
    protected StingrayClient stingrayClient;
    protected CallbackCreator cbCreator;
    protected ApeUtility apeUtility;
    protected ConfigManager configManager;

    public AccountStore(Bus bus, StingrayClient stingrayClient, CallbackCreator cbCreator, Context context, ApeUtility apeUtility,
                        ConfigManager configManager) {
        unlockedCitiesPopulated = false;
        pendingDistrictsCity = -1;
        carUpdated = false;
        driversUpdated = false;
        serverOffset = 0;
        areas = new ArrayList<Area>();
        unlockedCities = new SparseArray<List<Integer>>();
        pendingDistricts = new TreeSet<Integer>();
        pendingCityId = -1;
        cars = new SparseArray<Car>();
        drivers = new SparseArray<Driver>();
        turfs = new SparseArray<SparseArray<Turf>>();
        ownTurfs = new SparseArray<Turf>();
        crates = new SparseArray<Crate>();
        components = new SparseArray<UserPartComponent>();
        nos = new SparseArray<NosState>();
        unlockedTurfs = new SparseArray<TurfProgression>();
        currentCars = new SparseArray<Integer>();

        this.stingrayClient = stingrayClient;
        this.cbCreator = cbCreator;
        this.context = context;
        this.bus = bus;
        this.apeUtility = apeUtility;
        this.configManager = configManager;

        // City 3 and car 0 are only fallbacks, used when ConfigManager has nothing saved.
        // Registering on the bus comes last, so the producers only run once every field is set.
        currentCityId = configManager.getCurrentCityId(3); // default
        currentCars.put(currentCityId, configManager.getSelectedCar(currentCityId, 0));
        bus.register(this);
    }

    public User getCurrentUser() {
        return user;
    }

    public String getCurrentStatusMessage() {
        return statusMessage;
    }

    private int getCurrentCarId() {
        // Repairs the selection only once cars have loaded. With no entry for the city, it takes
        // the saved choice, defaulting to the first car. If the chosen id is not an owned car, it
        // falls back to the first car key. Example: owned cars {12, 40} and saved choice 7 give
        // 12. setCurrentCarId then posts a CarsEvent that calls back into this method. The
        // condition is false by then, so the call does not repeat.
        if (cars.size() > 0 && (currentCars.get(getCurrentCityId()) == null || cars.get(currentCars.get(getCurrentCityId())) == null)) {
            if (currentCars.get(getCurrentCityId()) == null)
                currentCars.put(getCurrentCityId(), configManager.getSelectedCar(getCurrentCityId(), cars.keyAt(0)));

            if (cars.get(currentCars.get(getCurrentCityId())) == null)
                currentCars.put(getCurrentCityId(), cars.keyAt(0));

            setCurrentCarId(currentCars.get(getCurrentCityId()));
        }

        return currentCars.get(getCurrentCityId());
    }

    private void setCurrentCarId(int carId) {
        // Does not check that the car is owned. getCurrentCarId corrects an unowned id when the
        // CarsEvent is built.
        currentCars.put(getCurrentCityId(), carId);
        configManager.putSelectedCar(getCurrentCityId(), carId);
        bus.post(produceCarsEvent());
    }

    @Subscribe
    public void onUpdateCurrentCar(UpdateCurrentCarEvent event) {
        setCurrentCarId(event.carId);
    }

    @Subscribe
    public void onUpdateCurrentCity(UpdateCurrentCityEvent event) {
        setCurrentCityId(event.cityId);
    }

    private int getCurrentCityId() {
        // Before any cities are known, this returns the stored id unchanged. After that, a stored
        // city that is not unlocked is replaced by the lowest unlocked city key.
        if (unlockedCities.size() > 0 && unlockedCities.get(currentCityId) == null)
            setCurrentCityId(unlockedCities.keyAt(0));

        return currentCityId;
    }

    private void setCurrentCityId(int cityId) {
        // Ignores ids that are not unlocked, but still posts the cities event. The config is
        // written only when the city actually changes.
        if (unlockedCities.size() > 0 && unlockedCities.get(cityId) != null) {

            if (cityId != currentCityId)
                configManager.putCurrentCityId(cityId);
            currentCityId = cityId;

            // 0 means no car is held in memory for this city. The fallback is the saved choice,
            // then the first owned car, then 0.
            int car = currentCars.get(currentCityId, 0);
            if (car == 0)
                car = configManager.getSelectedCar(currentCityId, cars.size() > 0 ? cars.keyAt(0) : 0);

            setCurrentCarId(car);
        }
        bus.post(produceCitiesEvent());
    }

    @Subscribe
    public void onChangeCity(DisplayTurfsEvent event) {
        if (event.changeCity) {
            setCurrentCityId(event.cityId);
        }
    }

    public Driver getCurrentDriver() {
        return drivers.valueAt(0);
    }

    @Produce
    public StatusMessageChangedEvent produceStatusMessageEvent() {
        return new StatusMessageChangedEvent(statusMessage);
    }

    @Produce
    public TurfsEvent produceTurfsEvent() {
        return new TurfsEvent(turfs, ownTurfs);
    }

    @Produce
    public AreasEvent produceAreasEvent() {
        return new AreasEvent(areas);
    }

    @Produce
    public UnlockedCitiesEvent produceCitiesEvent() {
        // getCurrentCityId can itself switch the city here, which posts more events before this
        // one is returned.
        return new UnlockedCitiesEvent(unlockedCities, getCurrentCityId());
    }

    @Produce
    public PendingDistrictEvent producePendingDistrictEvent() {
        return new PendingDistrictEvent(pendingDistricts);
    }

    @Produce
    public PendingCityEvent producePendingCityEvent() {
        return new PendingCityEvent(pendingCityId);
    }

    @Produce
    public CarsEvent produceCarsEvent() {

        // getCurrentCarId may correct and save the selection and post another CarsEvent before
        // this one returns.
        return new CarsEvent(cars, getCurrentCarId());
    }

    @Produce
    public UserEvent produceUserEvent() {
        return new UserEvent(user);
    }

    @Produce
    public DriversEvent produceDriversEvent() {
        return new DriversEvent(drivers);
    }

    @Produce
    public CratesEvent produceCratesEvent() {
        return new CratesEvent(crates);
    }

    @Produce
    public ComponentsEvent produceComponentsEvent() {
        return new ComponentsEvent(components);
    }

    @Produce
    public BankAccountEvent produceBankAccountEvent() {
        // The flag 0 reports no change for this snapshot. Only updateBankAccount reports changes.
        return new BankAccountEvent(0, bankAccount);
    }

    @Produce
    public MarketplaceConfigEvent produceMarketplaceConfigEvent() {
        return new MarketplaceConfigEvent(marketplaceConfig);
    }

    @Produce
    public NosStateEvent produceNosStateEvent() {
        return new NosStateEvent(nos);
    }

    @Produce
    public ServerOffsetEvent produceServerOffsetEvent() {
        return new ServerOffsetEvent(serverOffset);
    }

    @Produce
    public UnlockedBoostsEvent produceUnlockedBoostsEvent() {
        return new UnlockedBoostsEvent(unlockedBoosts);
    }

    @Produce
    public UnlockedTurfsEvent produceUnlockedTurfsEvent() {
        return new UnlockedTurfsEvent(unlockedTurfs);
    }

    @Produce
    public NoticesLastViewedIdEvent produceNoticesLastViewedIdEvent() {
        return new NoticesLastViewedIdEvent(noticesLastViewedId);
    }

    @Produce
    public UnlockedCarPromosEvent produceUnlockedCarPromosEvent() {
        return new UnlockedCarPromosEvent(unlockedCarPromos);
    }

    @Subscribe
    public void onGameStateUpdate(GameStateEvent e) {
        String serverError;

        // The server error is shown as a toast, but the remaining sections of the event are still
        // applied.
        if (e.error != null && (serverError = apeUtility.getServerExceptionString(e.error, null)) != null) {
            bus.post(new ToastEvent(serverError));
        }

        boolean updated = false;
        // serverTime is in seconds. The long literal makes the multiplication long. Example:
        // serverTime 1000 with a local clock of 999500 ms gives an offset of +500.
        if (e.serverTime > 0) {
            updated = true;
            this.updateServerOffset(e.serverTime * 1000L - System.currentTimeMillis());
        }

        // The user is applied before turfs, so updateTurf in the same event can decide turf
        // ownership.
        if (e.user != null) {
            updated = true;
            this.updateUser(e.user);
        }

        if (e.statusMessage != null) {
            updated = true;
            this.updateStatusMessage(e.statusMessage);
        }

        // Cities are applied before unlocks and turfs. updateAreas creates an empty turf map for
        // each city, which updateTurf then fills.
        if (e.cities != null) {
            updated = true;
            this.updateAreas(e.cities);
        }

        if (e.unlockedCities != null) {
            updated = true;
            this.updateCities(e.unlockedCities);
        }

        if (e.turfs != null) {
            updated = true;
            this.updateTurfs(e.turfs);
        }

        if (e.cars != null) {
            updated = true;
            this.updateCars(e.cars);
        }

        if (e.drivers != null) {
            updated = true;
            this.updateDrivers(e.drivers);
        }

        if (e.bankAccount != null) {
            updated = true;
            this.updateBankAccount(e.bankAccount);
        }

        if (e.crates != null) {
            updated = true;
            this.updateCrates(e.crates);
        }

        if (e.components != null) {
            updated = true;
            this.updateComponents(e.components);
        }

        if (e.marketplaceConfig != null) {
            updated = true;
            this.updateMarketplaceConfig(e.marketplaceConfig);
        }

        if (e.nos != null) {
            updated = true;
            this.updateNosState(e.nos);
        }

        if (e.unlockedBoosts != null) {
            updated = true;
            this.updateUnlockedBoosts(e.unlockedBoosts);
        }

        if (e.unlockedTurfs != null) {
            updated = true;
            this.updateUnlockedTurfs(e.unlockedTurfs);
        }

        // A value of 0 or less means the section was not sent.
        if (e.noticesLastViewedId > 0) {
            updated = true;
            this.updateNoticesLastViewedId(e.noticesLastViewedId);
        }

        if (e.unlockedCarPromos != null) {
            updated = true;
            this.updateUnlockedCarPromos(e.unlockedCarPromos);
        }

        // Posted once, after all sections, and only if some section was present. A response
        // carrying only an error posts nothing here.
        if (updated)
            bus.post(new GameStateUpdatedEvent());
    }

    public void updateAreas(List<Area> areas) {

        // Replaces the list. Turf maps for cities missing from the new list are kept.
        this.areas = areas;

        for (Area area : areas) {
            if (turfs.get(area.id) == null)
                turfs.put(area.id, new SparseArray<Turf>());
        }
        bus.post(produceAreasEvent());


    }

    public void updateCities(Map<Integer, List<Integer>> cities) {

        // The first call copies everything with no pending state. Later calls compare the incoming
        // data against the known keys to detect a newly unlocked city or new districts.
        if (!unlockedCitiesPopulated) {
            for (Map.Entry<Integer, List<Integer>> entry : cities.entrySet()) {
                unlockedCities.put(entry.getKey(), entry.getValue());
            }
            unlockedCitiesPopulated = true;
            bus.post(produceCitiesEvent());
        } else {

            List<Integer> cityKeys = new ArrayList<Integer>();

            for (int i = 0; i < unlockedCities.size(); i++) {
                cityKeys.add(unlockedCities.keyAt(i));
            }

            List<Integer> availablePotentialCities = new ArrayList<Integer>(cities.keySet());
            availablePotentialCities.removeAll(cityKeys);
            // The exception leaves onGameStateUpdate, so the sections after cities (turfs, cars
            // and so on) are not applied for that event.
            if (availablePotentialCities.size() > 1)
                throw new IllegalStateException("More than one city unlocking at the same time");
            else if (availablePotentialCities.size() > 0) {

                // The new city is added to unlockedCities right away and flagged as pending.
                // clearPendingCity only resets the flag.
                pendingCityId = availablePotentialCities.get(0);
                unlockedCities.put(pendingCityId, cities.get(pendingCityId));
                bus.post(producePendingCityEvent());
                bus.post(produceCitiesEvent());
            } else {
                // When there is no new city, the known districts are removed from each incoming
                // list, which mutates the caller's lists, and the rest go to pendingDistricts. The
                // loop stops at the first city that has new districts. Example: known {5:[1,2]}
                // and incoming {5:[1,2,3]} give pending {3} with city 5. The district reaches
                // unlockedCities only in clearPendingDistricts.
                for (Map.Entry<Integer, List<Integer>> entry : cities.entrySet()) {
                    List<Integer> availablePotentialDistricts = entry.getValue();
                    List<Integer> cityPart = unlockedCities.get(entry.getKey());

                    availablePotentialDistricts.removeAll(cityPart);
                    pendingDistricts.addAll(availablePotentialDistricts);

                    if (availablePotentialDistricts.size() > 0) {
                        pendingDistrictsCity = entry.getKey();
                        bus.post(producePendingDistrictEvent());
                        break;
                    }
                }
            }
        }
    }

    public void updateTurf(Turf turf) {
        // A turf whose city has no map yet gets a new map here.
        SparseArray<Turf> areaTurfs = turfs.get(turf.cityId);

        if (areaTurfs == null) {
            areaTurfs = new SparseArray<Turf>();
            turfs.append(turf.cityId, areaTurfs);
        }

        areaTurfs.put(turf.id, turf);

        // Ownership is tracked only once the user is known. Turfs stored before that are sorted
        // into ownTurfs only when they arrive again.
        if (user != null) {
            if (turf.owner.userId == user.id)
                ownTurfs.put(turf.id, turf);
            else
                ownTurfs.remove(turf.id);
        }
    }

    public void updateTurfs(List<Turf> turfs) {
        for (Turf t : turfs) {
            this.updateTurf(t);
        }
        bus.post(produceTurfsEvent());
    }

    public void updateUser(User user) {
        this.user = user;
        bus.post(produceUserEvent());
    }

    public void updateStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        bus.post(produceStatusMessageEvent());
    }

    public boolean ensureCarsUpdated() {
        // Returns false and requests the cars. The reply comes back through the bus as a
        // GameStateEvent. carUpdated is set only by updateCars when it receives a non-empty list.
        if (!carUpdated) {
            stingrayClient.getCars(cbCreator.forEvent(GameStateEvent.class));
            return false;
        } else {
            return true;
        }
    }

    public boolean ensureUserUpdated() {
        // Same pattern as for cars: a missing user is requested, and the reply arrives as a
        // GameStateEvent.
        if (user == null) {
            stingrayClient.getUser(cbCreator.forEvent(GameStateEvent.class));
            return false;
        }
        return true;
    }

    public boolean ensureDriversUpdated() {
        if (!driversUpdated) {
        }
        return true;
    }

    /**
     * Stores the car without posting any event.
     */
    public void updateCar(Car car) {
        cars.put(car.id, car);
    }

    public void updateCars(List<Car> cars) {
        // An empty list is ignored: carUpdated stays unchanged and nothing is posted.
        if (cars.size() > 0) {
            for (Car c : cars) {
                this.cars.put(c.id, c);
            }
            carUpdated = true;
            bus.post(produceCarsEvent());
        }
    }

    public void updateDrivers(List<Driver> drivers) {

        for (Driver d : drivers) {
            this.drivers.put(d.id, d);
        }
        bus.post(produceDriversEvent());
    }

    public void updateBankAccount(BankAccount bankAccount) {
        // A bit mask sent in BankAccountEvent. Bit 1 is set when cash differs from the previous
        // account. The first account always reports 0.
        int updated = 0;
        if (this.bankAccount != null) {
            if (this.bankAccount.cash != bankAccount.cash)
                updated |= 1;
            if (this.bankAccount.premium != bankAccount.premium)
                updated |= 0;
        }
        this.bankAccount = bankAccount;
        bus.post(new BankAccountEvent(updated, bankAccount));
    }

    public void updateCrates(List<Crate> crates) {
        for (Crate c : crates) {
            this.crates.put(c.id, c);
        }
        bus.post(produceCratesEvent());
    }

    public void updateComponents(List<UserPartComponent> components) {
        for (UserPartComponent c : components) {
            this.components.put(c.id, c);
        }
        bus.post(produceComponentsEvent());
    }

    public void updateMarketplaceConfig(MarketplaceConfig marketplaceConfig) {
        this.marketplaceConfig = marketplaceConfig;
        bus.post(produceMarketplaceConfigEvent());
    }

    public void updateNosState(List<NosState> nosStates) {
        for (NosState n : nosStates) {
            // Keyed by car id, so each car holds at most one NOS state.
            this.nos.put(n.carId, n);
        }
        bus.post(produceNosStateEvent());
    }

    public void updateServerOffset(long offset) {
        serverOffset = offset;
        bus.post(produceServerOffsetEvent());
    }

    public void clearPendingDistricts() {
        if (pendingDistrictsCity != -1) {
            // Merges the pending districts into that city's unlocked list, then resets the pending
            // state and republishes the cities.
            unlockedCities.get(pendingDistrictsCity).addAll(pendingDistricts);
            pendingDistrictsCity = -1;
            pendingDistricts.clear();
            bus.post(produceCitiesEvent());
        }
    }

    public void clearPendingCity() {
        // Clears only the flag. The city stays unlocked.
        pendingCityId = -1;
    }

    public void updateUnlockedBoosts(List<Integer> unlockedBoosts) {
        this.unlockedBoosts = unlockedBoosts;
        bus.post(produceUnlockedBoostsEvent());
    }

    public void updateUnlockedTurfs(List<TurfProgression> unlockedTurfs) {
        for (TurfProgression tp : unlockedTurfs) {
            // Merged by progression id. Entries not in the list are kept.
            this.unlockedTurfs.put(tp.id, tp);
        }
        bus.post(produceUnlockedTurfsEvent());
    }

    public void updateNoticesLastViewedId(int noticesLastViewedId) {
        this.noticesLastViewedId = noticesLastViewedId;
        bus.post(produceNoticesLastViewedIdEvent());
    }

    public void updateUnlockedCarPromos(List<Integer> unlockedCarPromos) {
        this.unlockedCarPromos = unlockedCarPromos;
        bus.post(produceUnlockedCarPromosEvent());
    }
}
