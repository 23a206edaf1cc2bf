// Stand-in game server, garage paths (not the real server): cars, parts, crates, customisation and NOS, each answer computed from the request and the player's state.
package ata.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

/**
 * /cars/... as StingrayClient calls them. Costs come from the tech tree (cars, parts, colours,
 * rims), the premium wait table of the config (speed-ups) or the request's expected cost (NOS);
 * the bank is charged, the changed car comes first in "cars", a new part is ready at
 * "built_time", and a crate of a car type opens into a piece of one of that car's parts.
 */
public final class GarageRoutes {
    /** Seconds a part takes to build, per stage of the part. */
    public static final int BUILD_SECONDS_PER_STAGE = 120;
    /** Premium a NOS refill costs (filling every tank of the car). */
    public static final int NOS_REFILL_PREMIUM = 10;
    static final int NOS_TANKS = 3;

    private final GameServer server;

    private GarageRoutes(GameServer server) {
        this.server = server;
    }

    static void add(GameServer server, List<GameServer.Route> r) {
        GarageRoutes g = new GarageRoutes(server);
        r.add(new GameServer.Route("POST", "/cars/buy", true, g::buyCar));
        r.add(new GameServer.Route("POST", "/cars/open_crate", true, g::openCrate));
        r.add(new GameServer.Route("POST", "/cars/(\\d+)/customize", true, g::customize));
        r.add(new GameServer.Route("POST", "/cars/(\\d+)/refill_nos", true, g::refillNos));
        r.add(new GameServer.Route("POST", "/cars/(\\d+)/create_part", true, g::createPart));
        r.add(new GameServer.Route("POST", "/cars/(\\d+)/parts/(\\d+)/equip", true, g::equip));
        r.add(new GameServer.Route("POST", "/cars/(\\d+)/parts/(\\d+)/unequip", true, g::unequip));
        r.add(new GameServer.Route("POST", "/cars/(\\d+)/parts/(\\d+)/sell", true, g::sell));
        r.add(new GameServer.Route("POST", "/cars/(\\d+)/parts/(\\d+)/speed_up", true, g::speedUp));
    }

    // ---- set-up for a test: what rewards and purchases would have given a player ----

    private static final Map<GameServer, List<int[]>> START = new java.util.WeakHashMap<GameServer, List<int[]>>();
    private static final String[] KINDS = {"car", "crates", "pieces", "promo", "nos_used", "cash", "premium"};

    /**
     * Every player who signs up from now on also starts with this: a "car" of type id, "crates"
     * (count) of car type id, "pieces" (count) of piece id, a "promo" (the car type id free in the
     * dealership), "nos_used" (count) tanks of the car of type id used, "cash" or "premium" (count).
     */
    public static void startWith(GameServer server, String kind, int id, int count) {
        synchronized (server) {
            List<int[]> list = START.get(server);
            if (list == null) START.put(server, list = new java.util.ArrayList<int[]>());
            list.add(new int[] {java.util.Arrays.asList(KINDS).indexOf(kind), id, count});
        }
    }

    /** Applies {@link #startWith} to a player who has just signed up. */
    static void signedUp(GameServer server, GameServer.Player p) {
        List<int[]> list = START.get(server);
        if (list == null) return;
        for (int[] s : list) {
            switch (KINDS[s[0]]) {
                case "car": p.cars.add(server.newCar(record(server, "cars", s[1]))); break;
                case "crates": addCount(p.crates, s[1], s[2]); break;
                case "pieces": addCount(p.components, s[1], s[2]); break;
                case "promo": p.carPromos.add(s[1]); break;
                case "nos_used":
                    JsonObject n = nos(p, carOfType(p, s[1]).get("id").getAsInt());
                    n.addProperty("available", n.get("available").getAsInt() - s[2]);
                    break;
                case "cash": p.cash += s[2]; break;
                case "premium": p.premium += s[2]; break;
                default: throw new IllegalArgumentException("unknown start kind");
            }
        }
    }

    /** The player's bank: {cash, premium}. */
    public static long[] bank(GameServer server, String username) {
        synchronized (server) {
            GameServer.Player p = server.byName.get(username.toLowerCase());
            return new long[] {p.cash, p.premium};
        }
    }

    /** The player's cars as the server keeps them. */
    public static JsonArray cars(GameServer server, String username) {
        synchronized (server) {
            return new JsonParser().parse(server.byName.get(username.toLowerCase()).cars.toString()).getAsJsonArray();
        }
    }

    // ---- player state kept for the garage ----

    /** Crate counts by car type id. */
    static JsonObject crates(GameServer.Player p) {
        return p.crates;
    }

    static JsonArray crateList(GameServer.Player p) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : p.crates.entrySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("id", Integer.parseInt(e.getKey()));
            c.addProperty("count", e.getValue().getAsInt());
            list.add(c);
        }
        return list;
    }

    /** The player's pieces, one entry per piece type (its id is the piece's id, as the client looks them up). */
    static JsonArray componentList(GameServer server, GameServer.Player p) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : p.components.entrySet()) {
            int id = Integer.parseInt(e.getKey());
            JsonObject c = new JsonObject();
            c.addProperty("id", id);
            c.addProperty("count", e.getValue().getAsInt());
            c.addProperty("last_modified", GameServer.now());
            c.add("component", piece(server, id));
            list.add(c);
        }
        return list;
    }

    /** The car's NOS state, made full the first time it is asked for. */
    static JsonObject nos(GameServer.Player p, int carId) {
        JsonObject n = p.nos.get(carId);
        if (n == null) {
            n = new JsonObject();
            n.addProperty("car_id", carId);
            n.addProperty("available", NOS_TANKS);
            n.addProperty("cap", NOS_TANKS);
            n.addProperty("last_updated", GameServer.now());
            p.nos.put(carId, n);
        }
        return n;
    }

    static JsonArray nosList(GameServer.Player p) {
        JsonArray list = new JsonArray();
        for (JsonElement car : p.cars) {
            list.add(nos(p, car.getAsJsonObject().get("id").getAsInt()));
        }
        return list;
    }

    /** Tanks filled now: one comes back every five minutes after last_updated, up to the cap. */
    private static int available(JsonObject n) {
        long intervals = (GameServer.now() - n.get("last_updated").getAsLong()) / (5 * 60);
        return (int) Math.min(n.get("available").getAsInt() + intervals, n.get("cap").getAsInt());
    }

    // ---- handlers ----

    private GameServer.Reply buyCar(GameServer.Call c) {
        GameServer.Player p = c.player;
        JsonObject type = record("cars", c.intParam("car_id", -1));
        if (type == null) return GameServer.error(404, "No such car.");
        if (carOfType(p, type.get("id").getAsInt()) != null) return GameServer.error(400, "You already own this car.");
        int cost = type.get("cost").getAsInt();
        int premiumCost = type.get("premium_cost").getAsInt();
        Integer promo = type.get("id").getAsInt();
        if (p.carPromos.contains(promo)) {
            p.carPromos.remove(promo);
        } else if (cost > 0 && p.cash >= cost) {
            p.cash -= cost;
        } else if (premiumCost > 0 && p.premium >= premiumCost) {
            p.premium -= premiumCost;
        } else if (cost == 0 && premiumCost == 0) {
            return GameServer.error(400, "This car is not for sale.");
        } else {
            return GameServer.error(400, "You can't afford this car.");
        }
        JsonObject car = server.newCar(type);
        JsonArray cars = new JsonArray();
        cars.add(car);
        cars.addAll(p.cars);
        p.cars = cars;
        JsonObject g = state(p, car);
        g.add("nos", nosList(p));
        g.add("unlocked_car_promos", promoList(p));
        return GameServer.ok(g);
    }

    private GameServer.Reply openCrate(GameServer.Call c) {
        GameServer.Player p = c.player;
        int typeId = c.intParam("type_id", -1);
        JsonObject type = record("cars", typeId);
        if (type == null) return GameServer.error(404, "No such crate.");
        JsonElement have = p.crates.get(Integer.toString(typeId));
        if (have == null || have.getAsInt() <= 0) return GameServer.error(400, "You have no crate for this car.");
        // The crate holds a piece the player lacks for the first part of the car still missing one;
        // once every piece is owned, the car's piece the player holds fewest of.
        JsonObject chosen = null;
        int fewest = Integer.MAX_VALUE;
        for (JsonObject part : partsOf(type)) {
            for (JsonElement e : part.getAsJsonArray("part_components")) {
                JsonObject piece = e.getAsJsonObject();
                if (!piece.get("active").getAsBoolean()) continue;
                int owned = count(p.components, piece.get("id").getAsInt());
                if (owned < fewest) {
                    fewest = owned;
                    chosen = piece;
                }
            }
            if (fewest == 0) break;
        }
        if (chosen == null) return GameServer.error(400, "This car has no parts.");
        addCount(p.crates, typeId, -1);
        addCount(p.components, chosen.get("id").getAsInt(), 1);
        JsonObject g = new JsonObject();
        g.addProperty("server_time", GameServer.now());
        JsonArray components = new JsonArray();
        for (JsonElement e : componentList(server, p)) {
            // The opened piece first: the crate screen shows components[0].
            if (e.getAsJsonObject().get("id").getAsInt() == chosen.get("id").getAsInt()) components.add(e);
        }
        for (JsonElement e : componentList(server, p)) {
            if (e.getAsJsonObject().get("id").getAsInt() != chosen.get("id").getAsInt()) components.add(e);
        }
        g.add("components", components);
        JsonArray crates = new JsonArray();
        JsonObject crate = new JsonObject();
        crate.addProperty("id", typeId);
        crate.addProperty("count", count(p.crates, typeId));
        crates.add(crate);
        g.add("crates", crates);
        return GameServer.ok(g);
    }

    private GameServer.Reply customize(GameServer.Call c) {
        GameServer.Player p = c.player;
        JsonObject car = ownCar(p, c.pathInt(1));
        if (car == null) return GameServer.error(404, "No such car.");
        JsonObject color = null;
        JsonObject rim = null;
        long cash = 0;
        long premium = 0;
        if (c.params.containsKey("color_id")) {
            color = record("colors", c.intParam("color_id", -1));
            if (color == null || color.get("city_id").getAsInt() != record("cars", car.get("type_id").getAsInt()).get("unlock_city").getAsInt()) {
                return GameServer.error(404, "No such paint for this car.");
            }
            if (color.get("id").getAsInt() != car.get("color_id").getAsInt()) {
                // As the client prices it: a colour with a premium price costs that alone.
                if (color.get("premium_cost").getAsInt() != 0) {
                    premium += color.get("premium_cost").getAsInt();
                } else {
                    cash += color.get("cost").getAsInt();
                }
            }
        }
        if (c.params.containsKey("rim")) {
            rim = record("rims", c.intParam("rim", -1));
            // The client offers every active rim of the tech tree, whatever car it names.
            if (rim == null || !rim.get("active").getAsBoolean()) {
                return GameServer.error(404, "No such rim.");
            }
            if (rim.get("id").getAsInt() != car.get("rim").getAsInt()) {
                cash += rim.get("cost").getAsInt();
                premium += rim.get("premium_cost").getAsInt();
            }
        }
        if (color == null && rim == null) return GameServer.error(400, "Nothing to change.");
        if (cash > p.cash || premium > p.premium) return GameServer.error(400, "You can't afford this.");
        p.cash -= cash;
        p.premium -= premium;
        if (color != null) {
            car.add("color_id", color.get("id"));
            car.add("color", color.get("color"));
            car.add("second_color", color.get("second_color"));
            car.add("pearlescent", color.get("pearlescent"));
        }
        if (rim != null) {
            car.add("rim", rim.get("id"));
        }
        return GameServer.ok(state(p, car));
    }

    private GameServer.Reply refillNos(GameServer.Call c) {
        GameServer.Player p = c.player;
        JsonObject car = ownCar(p, c.pathInt(1));
        if (car == null) return GameServer.error(404, "No such car.");
        if (c.intParam("expected_cost", -1) != NOS_REFILL_PREMIUM) return GameServer.error(409, "The price of a refill has changed.");
        JsonObject n = nos(p, car.get("id").getAsInt());
        if (available(n) >= n.get("cap").getAsInt()) return GameServer.error(400, "Your NOS tanks are full.");
        if (p.premium < NOS_REFILL_PREMIUM) return GameServer.error(400, "You can't afford a refill.");
        p.premium -= NOS_REFILL_PREMIUM;
        n.add("available", n.get("cap"));
        n.addProperty("last_updated", GameServer.now());
        JsonObject g = new JsonObject();
        g.addProperty("server_time", GameServer.now());
        g.add("bank_account", bankAccount(p));
        JsonArray nos = new JsonArray();
        nos.add(n);
        g.add("nos", nos);
        return GameServer.ok(g);
    }

    private GameServer.Reply createPart(GameServer.Call c) {
        GameServer.Player p = c.player;
        JsonObject car = ownCar(p, c.pathInt(1));
        if (car == null) return GameServer.error(404, "No such car.");
        JsonObject part = record("parts", c.intParam("part_id", -1));
        if (part == null || part.get("car_id").getAsInt() != car.get("type_id").getAsInt()) {
            return GameServer.error(404, "No such part for this car.");
        }
        for (JsonElement e : part.getAsJsonArray("part_components")) {
            JsonObject piece = e.getAsJsonObject();
            if (piece.get("active").getAsBoolean() && count(p.components, piece.get("id").getAsInt()) <= 0) {
                return GameServer.error(400, "You don't have every piece of this part.");
            }
        }
        if (p.cash < part.get("cost").getAsInt()) return GameServer.error(400, "You can't afford this part.");
        p.cash -= part.get("cost").getAsInt();
        JsonArray used = new JsonArray();
        for (JsonElement e : part.getAsJsonArray("part_components")) {
            JsonObject piece = e.getAsJsonObject();
            if (!piece.get("active").getAsBoolean()) continue;
            addCount(p.components, piece.get("id").getAsInt(), -1);
        }
        for (JsonElement e : componentList(server, p)) {
            if (part.get("id").equals(e.getAsJsonObject().getAsJsonObject("component").get("part_id"))) used.add(e);
        }
        JsonObject userPart = new JsonObject();
        userPart.addProperty("id", server.nextId++);
        userPart.add("type_id", part.get("id"));
        userPart.addProperty("status", 0);
        userPart.addProperty("equipped", false);
        userPart.add("stats", part.get("base_stats"));
        userPart.addProperty("built_time", GameServer.now() + BUILD_SECONDS_PER_STAGE * Math.max(1, part.get("stage").getAsInt()));
        categoryParts(car, part).add(userPart);
        JsonObject g = state(p, car);
        g.add("components", used);
        g.add("created_part", userPart);
        return GameServer.ok(g);
    }

    private GameServer.Reply equip(GameServer.Call c) {
        GameServer.Player p = c.player;
        JsonObject car = ownCar(p, c.pathInt(1));
        JsonObject userPart = car == null ? null : userPart(car, c.pathInt(2));
        if (userPart == null) return GameServer.error(404, "No such part on this car.");
        if (userPart.get("built_time").getAsLong() > GameServer.now()) return GameServer.error(400, "This part isn't built yet.");
        equip(car, userPart);
        JsonObject g = state(p, car);
        g.add("equipped_part_id", userPart.get("id"));
        return GameServer.ok(g);
    }

    private GameServer.Reply unequip(GameServer.Call c) {
        GameServer.Player p = c.player;
        JsonObject car = ownCar(p, c.pathInt(1));
        JsonObject userPart = car == null ? null : userPart(car, c.pathInt(2));
        if (userPart == null) return GameServer.error(404, "No such part on this car.");
        if (!userPart.get("equipped").getAsBoolean()) return GameServer.error(400, "This part isn't installed.");
        userPart.addProperty("equipped", false);
        updateStats(car);
        JsonObject g = state(p, car);
        g.add("unequipped_part_id", userPart.get("id"));
        return GameServer.ok(g);
    }

    /** Sells the part; with equip_part_id the part of that id on the car is installed in the same step. */
    private GameServer.Reply sell(GameServer.Call c) {
        GameServer.Player p = c.player;
        JsonObject car = ownCar(p, c.pathInt(1));
        JsonObject userPart = car == null ? null : userPart(car, c.pathInt(2));
        if (userPart == null) return GameServer.error(404, "No such part on this car.");
        JsonObject replacement = null;
        if (c.params.containsKey("equip_part_id")) {
            replacement = userPart(car, c.intParam("equip_part_id", -1));
            if (replacement == null || replacement == userPart) return GameServer.error(404, "No such part to install.");
            if (replacement.get("built_time").getAsLong() > GameServer.now()) return GameServer.error(400, "This part isn't built yet.");
        }
        JsonObject part = record("parts", userPart.get("type_id").getAsInt());
        JsonArray kept = new JsonArray();
        for (JsonElement e : categoryParts(car, part)) {
            if (e != userPart) kept.add(e);
        }
        car.getAsJsonObject("parts").add(category(part), kept);
        p.cash += part.get("sell_price").getAsInt();
        if (replacement != null) {
            equip(car, replacement);
        } else {
            updateStats(car);
        }
        JsonObject g = state(p, car);
        g.add("sold_part_id", userPart.get("id"));
        if (replacement != null) g.add("equipped_part_id", replacement.get("id"));
        return GameServer.ok(g);
    }

    private GameServer.Reply speedUp(GameServer.Call c) {
        GameServer.Player p = c.player;
        JsonObject car = ownCar(p, c.pathInt(1));
        JsonObject userPart = car == null ? null : userPart(car, c.pathInt(2));
        if (userPart == null) return GameServer.error(404, "No such part on this car.");
        long left = userPart.get("built_time").getAsLong() - GameServer.now();
        if (left <= 0) return GameServer.error(400, "This part is already built.");
        int cost = premiumToSkip((int) left);
        if (p.premium < cost) return GameServer.error(400, "You can't afford to speed this up.");
        p.premium -= cost;
        userPart.addProperty("built_time", GameServer.now());
        return GameServer.ok(state(p, car));
    }

    // ---- rules ----

    /** The premium price of skipping a wait: the config's (seconds, premium) pairs, linear between and beyond them, rounded up. */
    int premiumToSkip(int seconds) {
        JsonArray k = server.config().getAsJsonArray("premium_cost_constants");
        int n = k.size();
        if (seconds <= k.get(0).getAsInt()) {
            return (int) Math.ceil((float) (k.get(1).getAsInt() * seconds) / k.get(0).getAsInt());
        }
        if (seconds >= k.get(n - 2).getAsInt()) {
            return (int) Math.ceil(k.get(n - 1).getAsInt() * ((float) seconds / k.get(n - 2).getAsInt()));
        }
        for (int i = 0; i + 2 < n; i += 2) {
            int t0 = k.get(i).getAsInt();
            int t1 = k.get(i + 2).getAsInt();
            if (seconds >= t0 && seconds <= t1) {
                int c0 = k.get(i + 1).getAsInt();
                int c1 = k.get(i + 3).getAsInt();
                return (int) Math.ceil((float) ((c1 - c0) * (seconds - t0)) / (t1 - t0)) + c0;
            }
        }
        return -1;
    }

    /** Installs the part, taking out the part of its category that was installed. */
    private void equip(JsonObject car, JsonObject userPart) {
        JsonObject part = record("parts", userPart.get("type_id").getAsInt());
        for (JsonElement e : categoryParts(car, part)) {
            e.getAsJsonObject().addProperty("equipped", false);
        }
        userPart.addProperty("equipped", true);
        updateStats(car);
    }

    /** aggregate_stats: the car type's base stats plus the stats of every installed part. */
    private void updateStats(JsonObject car) {
        JsonObject type = record("cars", car.get("type_id").getAsInt());
        JsonObject stats = new JsonParser().parse(type.get("base_stats").toString()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> category : car.getAsJsonObject("parts").entrySet()) {
            for (JsonElement e : category.getValue().getAsJsonArray()) {
                JsonObject userPart = e.getAsJsonObject();
                if (!userPart.get("equipped").getAsBoolean()) continue;
                for (Map.Entry<String, JsonElement> s : userPart.getAsJsonObject("stats").entrySet()) {
                    JsonElement base = stats.get(s.getKey());
                    if (base != null) stats.addProperty(s.getKey(), base.getAsFloat() + s.getValue().getAsFloat());
                }
            }
        }
        car.add("aggregate_stats", stats);
    }

    // ---- lookups ----

    private JsonObject record(String category, int id) {
        return record(server, category, id);
    }

    private static JsonObject record(GameServer server, String category, int id) {
        JsonObject all = server.techTree.getAsJsonObject(category);
        return all == null ? null : all.getAsJsonObject(Integer.toString(id));
    }

    private static JsonObject piece(GameServer server, int pieceId) {
        for (Map.Entry<String, JsonElement> e : server.techTree.getAsJsonObject("parts").entrySet()) {
            for (JsonElement c : e.getValue().getAsJsonObject().getAsJsonArray("part_components")) {
                if (c.getAsJsonObject().get("id").getAsInt() == pieceId) return c.getAsJsonObject();
            }
        }
        return null;
    }

    /** The car type's parts in its categories' order. */
    private java.util.List<JsonObject> partsOf(JsonObject type) {
        java.util.List<JsonObject> parts = new java.util.ArrayList<JsonObject>();
        for (Map.Entry<String, JsonElement> e : type.getAsJsonObject("parts").entrySet()) {
            for (JsonElement id : e.getValue().getAsJsonArray()) {
                JsonObject part = record("parts", id.getAsInt());
                if (part != null) parts.add(part);
            }
        }
        return parts;
    }

    /** The car's list of user parts for the part's category (by the category's name). */
    private JsonArray categoryParts(JsonObject car, JsonObject part) {
        String name = category(part);
        JsonObject parts = car.getAsJsonObject("parts");
        if (!parts.has(name)) parts.add(name, new JsonArray());
        return parts.getAsJsonArray(name);
    }

    private String category(JsonObject part) {
        return record("part_categories", part.get("category_id").getAsInt()).get("category").getAsString();
    }

    private static JsonObject userPart(JsonObject car, int userPartId) {
        for (Map.Entry<String, JsonElement> category : car.getAsJsonObject("parts").entrySet()) {
            for (JsonElement e : category.getValue().getAsJsonArray()) {
                if (e.getAsJsonObject().get("id").getAsInt() == userPartId) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject ownCar(GameServer.Player p, int carId) {
        for (JsonElement e : p.cars) {
            if (e.getAsJsonObject().get("id").getAsInt() == carId) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject carOfType(GameServer.Player p, int typeId) {
        for (JsonElement e : p.cars) {
            if (e.getAsJsonObject().get("type_id").getAsInt() == typeId) return e.getAsJsonObject();
        }
        return null;
    }

    static int count(JsonObject counts, int id) {
        JsonElement e = counts.get(Integer.toString(id));
        return e == null ? 0 : e.getAsInt();
    }

    static void addCount(JsonObject counts, int id, int add) {
        counts.addProperty(Integer.toString(id), count(counts, id) + add);
    }

    static JsonArray promoList(GameServer.Player p) {
        JsonArray list = new JsonArray();
        for (Integer id : p.carPromos) list.add(new JsonPrimitive(id));
        return list;
    }

    private static JsonObject bankAccount(GameServer.Player p) {
        JsonObject bank = new JsonObject();
        bank.addProperty("cash", p.cash);
        bank.addProperty("premium", p.premium);
        return bank;
    }

    /** server_time, the bank and the cars with the changed one first. */
    private static JsonObject state(GameServer.Player p, JsonObject changed) {
        JsonObject g = new JsonObject();
        g.addProperty("server_time", GameServer.now());
        g.add("bank_account", bankAccount(p));
        JsonArray cars = new JsonArray();
        cars.add(changed);
        for (JsonElement e : p.cars) {
            if (e != changed) cars.add(e);
        }
        g.add("cars", cars);
        return g;
    }
}
