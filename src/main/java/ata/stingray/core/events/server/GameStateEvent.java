/*
 * Server response carrying the player's game state on top of ResponseEvent. Nothing here assigns
 * the fields, so any field a response leaves unset stays null, or zero for primitives. Many server
 * events subclass it to return this state along with their own result fields, so adding a field
 * here adds it to every one of them.
 */
package ata.stingray.core.events.server;

import ata.apekit.events.ResponseEvent;
import ata.apekit.resources.User;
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

import java.util.List;
import java.util.Map;

public class GameStateEvent extends ResponseEvent {

    public String statusMessage;
    public User user;

    public long serverTime;

    public BankAccount bankAccount;

    public List<Driver> drivers;

    public List<Car> cars;

    public List<UserPartComponent> components;
    public Map<Integer, List<Integer>> unlockedCities;

    public List<Area> cities;
    public List<Turf> turfs;
    public List<TurfProgression> unlockedTurfs;

    public List<Integer> unlockedBoosts;
    public List<Integer> unlockedCarPromos;

    public List<NosState> nos;

    public List<Crate> crates;

    public MarketplaceConfig marketplaceConfig;

    public int noticesLastViewedId;
}
