// Stand-in for the game server's turf and race answers (not the real server): collect, bonus, start and finish of a race, unlocks.
package ata.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ata.host.GameServer.Call;
import ata.host.GameServer.Player;
import ata.host.GameServer.Reply;
import ata.host.GameServer.Route;

/**
 * The turf map's and the race's paths. A race is won when time < other_time; stars come from the
 * turf type's target_times, the cash reward from its reward_count; a PvE win unlocks the turf
 * type's next positions, a boss's first win the city's next district (see unlockNextDistrict), a
 * PvP win hands the turf over.
 */
public class TurfRoutes {
    static final int BONUS_CASH = 1;

    private final GameServer server;

    TurfRoutes(GameServer server) {
        this.server = server;
    }

    void register(List<Route> r) {
        r.add(new Route("POST", "/cities/(\\d+)/collect", true, this::collectCity));
        r.add(new Route("POST", "/cities/(\\d+)/turfs/(\\d+)/collect", true, this::collectTurf));
        r.add(new Route("POST", "/cities/(\\d+)/turfs/(\\d+)/retrieve_bonus", true, this::retrieveBonus));
        r.add(new Route("POST", "/cities/(\\d+)/pve_turfs/(\\d+)/retrieve_bonus", true, this::retrievePveBonus));
        r.add(new Route("POST", "/cities/(\\d+)/turfs/(\\d+)/start_race", true, c -> startRace(c, true)));
        r.add(new Route("POST", "/cities/(\\d+)/pve_turfs/(\\d+)/start_race", true, c -> startRace(c, false)));
        r.add(new Route("POST", "/cities/(\\d+)/turfs/(\\d+)/finish_race", true, c -> finishRace(c, true)));
        r.add(new Route("POST", "/cities/(\\d+)/pve_turfs/(\\d+)/finish_race", true, c -> finishRace(c, false)));
    }

    // ---- set-up for tests: state an earlier session would have left ----

    /** The player has won up to this turf type: it is open (sent at the next login). */
    public static void unlockTurf(GameServer s, String username, int turfTypeId) {
        synchronized (s) {
            Player p = s.byName.get(username.toLowerCase());
            progress(s, p);
            unlock(p, turfTypeId);
        }
    }

    /** The player's driver has this much fuel left. */
    public static void setEnergy(GameServer s, String username, int energy) {
        synchronized (s) {
            Player p = s.byName.get(username.toLowerCase());
            p.driver.addProperty("energy", energy);
            p.driver.addProperty("energy_last_updated_date", GameServer.now());
        }
    }

    /** The player has since started a race on this PvE turf type on another device: his race under way is that one. */
    public static void raceElsewhere(GameServer s, String username, int turfTypeId) {
        synchronized (s) {
            JsonObject race = new JsonObject();
            race.addProperty("pvp", false);
            race.addProperty("turf", turfTypeId);
            s.byName.get(username.toLowerCase()).race = race;
        }
    }

    /** The player has held this PvP turf since its last collection, secondsAgo seconds back. */
    public static void giveTurf(GameServer s, String username, int turfId, long secondsAgo) {
        synchronized (s) {
            Player p = s.byName.get(username.toLowerCase());
            JsonObject turf = s.pvpTurfs.get(turfId);
            JsonObject owner = new JsonObject();
            for (String k : new String[]{"id", "name", "avatar_id", "avatar_type", "level", "respect", "total_driver_stats", "user_id"}) {
                owner.add(k, p.driver.get(k));
            }
            turf.add("owner", owner);
            turf.add("car_used", carUsed(p.cars.get(0).getAsJsonObject()));
            turf.addProperty("last_collected_date", GameServer.now() - secondsAgo);
        }
    }

    /** The name of the driver who holds this PvP turf. */
    public static String holder(GameServer s, int turfId) {
        synchronized (s) {
            return s.pvpTurfs.get(turfId).getAsJsonObject("owner").get("name").getAsString();
        }
    }

    /** A bonus of this type waits on the player's PvE turf (a won turf's reward). */
    public static void putBonus(GameServer s, String username, int turfTypeId, int bonusType) {
        synchronized (s) {
            Player p = s.byName.get(username.toLowerCase());
            progress(s, p);
            unlock(p, turfTypeId);
            p.turfProgress.get(turfTypeId).addProperty("bonus_type", bonusType);
            p.turfProgress.get(turfTypeId).addProperty("stars", 1);
            p.turfProgress.get(turfTypeId).addProperty("best_race_time", 30000);
        }
    }

    /** Every player who signs up from now on has this district of the city open too (an earlier boss win). */
    public static void startWithDistrict(GameServer s, int cityId, int districtId) {
        synchronized (s) {
            s.districtsAtSignUp.add(new int[] {cityId, districtId});
        }
    }

    /** The player's unlocked_turfs; a new player has the first turf of each open district. */
    static JsonArray progress(GameServer s, Player p) {
        if (p.turfProgress == null) {
            p.turfProgress = new LinkedHashMap<Integer, JsonObject>();
            for (int[] d : s.districtsAtSignUp) {
                p.unlockedCities.getAsJsonArray(Integer.toString(d[0])).add(new JsonPrimitive(d[1]));
            }
            for (Map.Entry<String, JsonElement> city : p.unlockedCities.entrySet()) {
                for (JsonElement district : city.getValue().getAsJsonArray()) {
                    openDistrict(s, p, Integer.parseInt(city.getKey()), district.getAsInt());
                }
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject t : p.turfProgress.values()) list.add(t);
        return list;
    }

    /** A newly open district: its first turf, or every turf of a PvP district. */
    private static void openDistrict(GameServer s, Player p, int cityId, int districtId) {
        for (Map.Entry<String, JsonElement> e : s.techTree.getAsJsonObject("turfs").entrySet()) {
            JsonObject t = e.getValue().getAsJsonObject();
            if (t.get("city_id").getAsInt() == cityId && t.get("district_id").getAsInt() == districtId
                    && ("3".equals(t.get("format").getAsString()) || t.get("position_id").getAsInt() == 0)) {
                unlock(p, t.get("id").getAsInt());
            }
        }
    }

    /** Opens a turf type to the player (as an earlier win would have). */
    static void unlock(Player p, int turfTypeId) {
        if (p.turfProgress.containsKey(turfTypeId)) return;
        JsonObject t = new JsonObject();
        t.addProperty("id", turfTypeId);
        t.addProperty("stars", 0);
        t.addProperty("best_race_time", 0);
        t.addProperty("bonus_type", 0);
        p.turfProgress.put(turfTypeId, t);
    }

    private static JsonObject turfAt(GameServer s, int city, int district, int position) {
        for (Map.Entry<String, JsonElement> e : s.techTree.getAsJsonObject("turfs").entrySet()) {
            JsonObject t = e.getValue().getAsJsonObject();
            if (t.get("city_id").getAsInt() == city && t.get("district_id").getAsInt() == district
                    && t.get("position_id").getAsInt() == position) {
                return t;
            }
        }
        return null;
    }

    private JsonObject turfType(int id) {
        return server.techTree.getAsJsonObject("turfs").getAsJsonObject(Integer.toString(id));
    }

    private JsonObject state(Player p) {
        JsonObject g = new JsonObject();
        g.addProperty("server_time", GameServer.now());
        JsonObject bank = new JsonObject();
        bank.addProperty("cash", p.cash);
        bank.addProperty("premium", p.premium);
        g.add("bank_account", bank);
        JsonArray drivers = new JsonArray();
        drivers.add(p.driver);
        g.add("drivers", drivers);
        return g;
    }

    // ---- collecting ----

    /** What an owned PvP turf has earned since its last collection, up to its cap; resets it. */
    private long takeEarnings(Player p, JsonObject turf) {
        if (turf.getAsJsonObject("owner").get("id").getAsInt() != p.driver.get("id").getAsInt()) return 0;
        long seconds = GameServer.now() - turf.get("last_collected_date").getAsLong();
        long cash = Math.min((long) (seconds * turf.get("earnings_per_second").getAsFloat()),
                turf.get("earnings_cap").getAsLong());
        turf.addProperty("last_collected_date", GameServer.now());
        return cash;
    }

    private Reply collected(Call c, long cash, int cityId) {
        c.player.cash += cash;
        JsonObject g = state(c.player);
        JsonObject result = new JsonObject();
        result.addProperty("cash", cash);
        result.addProperty("premium", 0);
        g.add("collect_result", result);
        g.add("turfs", server.turfList(c.player, cityId));
        return GameServer.ok(g);
    }

    private Reply collectCity(Call c) {
        int cityId = c.pathInt(1);
        long cash = 0;
        for (JsonObject t : server.pvpTurfs.values()) {
            if (t.get("city_id").getAsInt() == cityId) cash += takeEarnings(c.player, t);
        }
        return collected(c, cash, cityId);
    }

    private Reply collectTurf(Call c) {
        JsonObject turf = server.pvpTurfs.get(c.pathInt(2));
        if (turf == null) return GameServer.error(404, "No such turf.");
        if (turf.getAsJsonObject("owner").get("id").getAsInt() != c.player.driver.get("id").getAsInt()) {
            return GameServer.error(403, "This turf isn't yours.");
        }
        return collected(c, takeEarnings(c.player, turf), c.pathInt(1));
    }

    // ---- bonuses ----

    private Reply bonus(Call c, JsonObject holder, int reward) {
        int type = holder.get("bonus_type").getAsInt();
        if (type == 0) return GameServer.error(400, "There is no bonus here.");
        holder.addProperty("bonus_type", 0);
        JsonObject g = state(c.player);
        if (type == BONUS_CASH) {
            c.player.cash += reward;
            g = state(c.player);
            g.addProperty("bonus_cash", reward);
        } else {
            g.addProperty("bonus_exp", addExp(c.player, reward / 10));
            g.add("drivers", state(c.player).get("drivers"));
        }
        return GameServer.ok(g);
    }

    private Reply retrieveBonus(Call c) {
        JsonObject turf = server.pvpTurfs.get(c.pathInt(2));
        if (turf == null) return GameServer.error(404, "No such turf.");
        if (!turf.has("bonus_type")) turf.addProperty("bonus_type", 0);
        Reply r = bonus(c, turf, turf.get("earnings_cap").getAsInt() / 5);
        return r;
    }

    private Reply retrievePveBonus(Call c) {
        JsonObject type = turfType(c.pathInt(2));
        JsonObject progress = c.player.turfProgress == null ? null : c.player.turfProgress.get(c.pathInt(2));
        if (type == null || progress == null) return GameServer.error(404, "No such turf.");
        Reply r = bonus(c, progress, type.get("reward_count").getAsInt());
        return r;
    }

    private static int addExp(Player p, int exp) {
        JsonObject d = p.driver;
        int total = d.get("exp").getAsInt() + exp;
        int required = d.get("exp_required").getAsInt();
        while (total >= required) {
            total -= required;
            d.addProperty("level", d.get("level").getAsInt() + 1);
            d.addProperty("unused_stats", d.get("unused_stats").getAsInt() + 2);
            required += 50;
        }
        d.addProperty("exp", total);
        d.addProperty("exp_required", required);
        return exp;
    }

    // ---- racing ----

    /** Energy now: the stored value plus what regenerated since, as the client counts it. */
    private int energy(Player p) {
        JsonObject config = server.config();
        int max = config.get("max_energy").getAsInt();
        long regen = config.get("energy_regen_time").getAsLong();
        long since = GameServer.now() - p.driver.get("energy_last_updated_date").getAsLong();
        return (int) Math.min(max, p.driver.get("energy").getAsInt() + since / regen);
    }

    /** A turf's car_used: the car's type and looks, and (for the ghost) which of the holder's cars it is. */
    private static JsonObject carUsed(JsonObject car) {
        JsonObject used = new JsonObject();
        used.add("id", car.get("type_id"));
        used.add("user_car_id", car.get("id"));
        for (String k : new String[]{"performance_rating", "color", "second_color", "pearlescent", "rim"}) {
            if (car.has(k)) used.add(k, car.get(k));
        }
        return used;
    }

    private JsonObject car(Player p, int carId) {
        for (JsonElement e : p.cars) {
            if (e.getAsJsonObject().get("id").getAsInt() == carId) return e.getAsJsonObject();
        }
        return null;
    }

    private Reply startRace(Call c, boolean pvp) {
        int id = c.pathInt(2);
        JsonObject turf = pvp ? server.pvpTurfs.get(id) : turfType(id);
        if (turf == null) return GameServer.error(404, "No such turf.");
        if (car(c.player, c.intParam("car_id", -1)) == null) return GameServer.error(400, "No such car.");
        if (!pvp && (c.player.turfProgress == null || !c.player.turfProgress.containsKey(id))) {
            return GameServer.error(403, "This turf is locked.");
        }
        int energy = energy(c.player);
        if (energy <= 0) return GameServer.error(400, "Not enough fuel.");
        c.player.driver.addProperty("energy", energy - 1);
        c.player.driver.addProperty("energy_last_updated_date", GameServer.now());
        JsonObject race = new JsonObject();
        race.addProperty("pvp", pvp);
        race.addProperty("turf", id);
        race.addProperty("car_id", c.intParam("car_id", -1));
        c.player.race = race;
        JsonObject g = state(c.player);
        if (pvp) {
            // The holder's run as the ghost: a player's car and driver as they are now, else the
            // turf type's local crew.
            JsonObject type = turfAt(server, turf.get("city_id").getAsInt(), turf.get("district_id").getAsInt(),
                    turf.get("position_id").getAsInt());
            Player holder = server.byDriver.get(turf.getAsJsonObject("owner").get("id").getAsInt());
            JsonElement carId = turf.getAsJsonObject("car_used").get("user_car_id");
            JsonObject holderCar = holder == null || carId == null ? null : car(holder, carId.getAsInt());
            JsonObject replay = new JsonObject();
            replay.add("car_stats", holderCar == null ? type.get("car_stats") : holderCar.get("aggregate_stats"));
            replay.add("driver_stats", holder == null ? type.get("driver_stats") : holder.driver.get("stats"));
            replay.add("car_required_stats", holderCar == null ? type.get("car_required_stats") : holderCar.get("required_stats"));
            replay.add("action_history", new JsonArray());
            g.add("replay", replay);
        }
        return GameServer.ok(g);
    }

    private Reply finishRace(Call c, boolean pvp) {
        Player p = c.player;
        int id = c.pathInt(2);
        JsonObject race = p.race;
        if (race == null || race.get("pvp").getAsBoolean() != pvp || race.get("turf").getAsInt() != id) {
            return GameServer.error(400, "No race was started on this turf.");
        }
        p.race = null;
        String timeText = c.params.get("time");
        String otherText = c.params.get("other_time");
        if (timeText == null || otherText == null) return GameServer.error(400, "time and other_time are needed.");
        float time = Float.parseFloat(timeText);
        float other = Float.parseFloat(otherText);
        new JsonParser().parse(c.params.get("action_record") == null ? "[]" : c.params.get("action_record")).getAsJsonArray();
        boolean won = time < other;
        JsonObject turf = pvp ? server.pvpTurfs.get(id) : turfType(id);
        JsonObject type = pvp ? turfAt(server, turf.get("city_id").getAsInt(), turf.get("district_id").getAsInt(),
                turf.get("position_id").getAsInt()) : turf;
        int cityId = type.get("city_id").getAsInt();

        int stars = 0;
        if (won) {
            for (Map.Entry<String, JsonElement> e : type.getAsJsonObject("target_times").entrySet()) {
                if (time <= e.getValue().getAsFloat()) stars = Math.max(stars, Integer.parseInt(e.getKey()));
            }
        }
        int cash = won ? type.get("reward_count").getAsInt() : 0;
        int exp = won ? 20 + 10 * stars : 5;
        p.cash += cash;
        addExp(p, exp);

        JsonObject result = new JsonObject();
        JsonObject g = new JsonObject();
        boolean winTurf = false;
        int previousBest = 0;
        if (pvp) {
            if (won) {
                JsonObject owner = new JsonObject();
                for (String k : new String[]{"id", "name", "avatar_id", "avatar_type", "level", "respect", "total_driver_stats", "user_id"}) {
                    owner.add(k, p.driver.get(k));
                }
                NoticeRoutes.takenOver(server, turf.getAsJsonObject("owner"), turf);
                turf.add("owner", owner);
                turf.addProperty("time", (int) time);
                turf.add("car_used", carUsed(car(p, race.get("car_id").getAsInt())));
                turf.addProperty("claimed_date", GameServer.now());
                turf.addProperty("last_collected_date", GameServer.now());
                winTurf = true;
            }
            g.add("turfs", server.turfList(p, cityId));
        } else {
            JsonObject progress = p.turfProgress.get(id);
            previousBest = progress.get("best_race_time").getAsInt();
            if (won) {
                winTurf = progress.get("stars").getAsInt() == 0;
                progress.addProperty("stars", Math.max(stars, progress.get("stars").getAsInt()));
                if (previousBest == 0 || time < previousBest) progress.addProperty("best_race_time", (int) time);
                for (JsonElement pos : type.getAsJsonArray("next_positions_unlocked")) {
                    JsonObject next = turfAt(server, cityId, type.get("district_id").getAsInt(), pos.getAsInt());
                    if (next != null) unlock(p, next.get("id").getAsInt());
                }
                if (winTurf && "2".equals(type.get("format").getAsString())) unlockNextDistrict(p, cityId, type.get("district_id").getAsInt());
            }
            g.add("unlocked_turfs", progress(server, p));
            g.add("unlocked_cities", p.unlockedCities);
        }
        JsonObject reward = new JsonObject();
        reward.addProperty("cash", cash);
        reward.addProperty("exp", exp);
        reward.addProperty("respect", won ? 1 : 0);
        reward.addProperty("premium", 0);
        reward.add("crates", new JsonArray());
        result.add("race_reward", reward);
        result.addProperty("win_turf", winTurf);
        result.addProperty("win_race", won);
        result.addProperty("stars", stars);
        result.addProperty("previous_best_time", previousBest);
        for (Map.Entry<String, JsonElement> e : state(p).entrySet()) g.add(e.getKey(), e.getValue());
        g.add("race_result", result);
        return GameServer.ok(g);
    }

    /**
     * A district boss's win opens the city's first district still locked, the city boss's own
     * district once all others are open; the city boss's win opens the next city by sort rank.
     */
    private void unlockNextDistrict(Player p, int cityId, int districtId) {
        JsonObject city = server.techTree.getAsJsonObject("cities").getAsJsonObject(Integer.toString(cityId));
        int boss = city.get("boss_district_id").getAsInt();
        if (districtId == boss) {
            unlockNextCity(p, city.get("sort_rank").getAsInt() + 1);
            return;
        }
        java.util.TreeSet<Integer> locked = new java.util.TreeSet<Integer>();
        for (Map.Entry<String, JsonElement> d : city.getAsJsonObject("districts").entrySet()) locked.add(Integer.parseInt(d.getKey()));
        JsonArray open = p.unlockedCities.getAsJsonArray(Integer.toString(cityId));
        for (JsonElement d : open) locked.remove(d.getAsInt());
        if (locked.isEmpty()) return;
        int next = locked.size() > 1 && locked.first() == boss ? locked.higher(boss) : locked.first();
        open.add(new JsonPrimitive(next));
        openDistrict(server, p, cityId, next);
    }

    /** The city of this sort rank opens with its first district. */
    private void unlockNextCity(Player p, int sortRank) {
        for (Map.Entry<String, JsonElement> e : server.techTree.getAsJsonObject("cities").entrySet()) {
            JsonObject city = e.getValue().getAsJsonObject();
            if (city.get("sort_rank").getAsInt() != sortRank || p.unlockedCities.has(e.getKey())) continue;
            int first = Integer.MAX_VALUE;
            for (Map.Entry<String, JsonElement> d : city.getAsJsonObject("districts").entrySet()) {
                int id = Integer.parseInt(d.getKey());
                if (id != city.get("boss_district_id").getAsInt()) first = Math.min(first, id);
            }
            JsonArray open = new JsonArray();
            open.add(new JsonPrimitive(first));
            p.unlockedCities.add(e.getKey(), open);
            openDistrict(server, p, city.get("id").getAsInt(), first);
        }
    }
}
