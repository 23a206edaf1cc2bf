// Stand-in for the game server's marketplace (not the real one): pieces listed for crates, with expire dates, listing slots and bids against the minimum bid.
package ata.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A listing puts one of the seller's pieces up for a minimum bid in crates of the piece's car for
 * a day; the piece leaves the seller until the listing is removed. A bid of at least a listing's
 * minimum buys the piece at once from the cheapest such listing of another player: the buyer pays
 * that minimum in crates, the listing is sold, and its seller collects the crates. Each player has
 * a free bid a day, then a bid costs premium; a refused bid costs nothing and counts for nothing.
 * A listing beyond the free slots costs premium. An
 * expired listing can be listed again.
 */
public class MarketplaceRoutes {
    static final long LISTING_SECONDS = 24 * 60 * 60;
    static final long BID_WINDOW_SECONDS = 24 * 60 * 60;
    static final int FREE_BIDS = 1;
    static final int PREMIUM_BID_COST = 5;
    static final int PREMIUM_LISTING_COST = 10;
    static final int LISTING_SLOTS = 3;

    private final GameServer s;
    /** Every listing ever made, oldest first; removed or collected ones are no longer active. */
    private final List<JsonObject> listings = new ArrayList<JsonObject>();
    private static final Map<GameServer, MarketplaceRoutes> BY_SERVER = new java.util.WeakHashMap<GameServer, MarketplaceRoutes>();

    private MarketplaceRoutes(GameServer s) {
        this.s = s;
    }

    static void add(GameServer server, List<GameServer.Route> r) {
        MarketplaceRoutes m = new MarketplaceRoutes(server);
        BY_SERVER.put(server, m);
        r.add(new GameServer.Route("GET", "/users/self/marketplace_listings", true, c -> m.reply(c.player, true)));
        r.add(new GameServer.Route("POST", "/marketplace/get_sell_info", true, m::sellInfo));
        r.add(new GameServer.Route("POST", "/marketplace/create_listing", true, m::create));
        r.add(new GameServer.Route("POST", "/marketplace/remove_listing", true, m::remove));
        r.add(new GameServer.Route("POST", "/marketplace/collect_listing", true, m::collect));
        r.add(new GameServer.Route("POST", "/marketplace/get_bid_info", true, m::bidInfo));
        r.add(new GameServer.Route("POST", "/marketplace/purchase_component", true, c -> m.purchase(c.player,
                c.intParam("component_id", -1), c.intParam("bid", 0))));
    }

    // ---- control for tests: other players acting, time passing ----

    /** The named player lists a piece (given to them first) for a minimum bid; returns the listing id. */
    public static int list(GameServer server, String name, int pieceId, int minimumBid) {
        synchronized (server) {
            MarketplaceRoutes m = BY_SERVER.get(server);
            GameServer.Player p = server.byName.get(name.toLowerCase());
            addCount(p.components, pieceId, 1);
            return m.listing(p, pieceId, minimumBid).get("id").getAsInt();
        }
    }

    /** The named player, given the crates, bids on a piece; returns the refusal text, or null if the piece was bought. */
    public static String bid(GameServer server, String name, int pieceId, int bid) {
        synchronized (server) {
            GameServer.Player p = server.byName.get(name.toLowerCase());
            addCount(p.crates, BY_SERVER.get(server).piece(pieceId).get("car_id").getAsInt(), bid);
            GameServer.Reply r = BY_SERVER.get(server).purchase(p, pieceId, bid);
            return r.code == 200 ? null : new String(r.body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** A day passes for the listings: every open listing reaches its expire date. */
    public static void expireListings(GameServer server) {
        synchronized (server) {
            for (JsonObject l : BY_SERVER.get(server).listings) {
                if (l.get("expire_date").getAsLong() >= GameServer.now()) l.addProperty("expire_date", GameServer.now() - 1);
            }
        }
    }

    /** The named player's count of a piece, or of crates of a car type. */
    public static int count(GameServer server, String name, boolean crates, int id) {
        synchronized (server) {
            GameServer.Player p = server.byName.get(name.toLowerCase());
            return count(crates ? p.crates : p.components, id);
        }
    }

    // ---- state ----

    private static int count(JsonObject counts, int id) {
        JsonElement e = counts.get(Integer.toString(id));
        return e == null ? 0 : e.getAsInt();
    }

    private static void addCount(JsonObject counts, int id, int add) {
        counts.addProperty(Integer.toString(id), count(counts, id) + add);
    }

    /** The tech tree's piece (a part component), or null. */
    private JsonObject piece(int id) {
        for (Map.Entry<String, JsonElement> e : s.techTree.getAsJsonObject("parts").entrySet()) {
            for (JsonElement c : e.getValue().getAsJsonObject().getAsJsonArray("part_components")) {
                if (c.getAsJsonObject().get("id").getAsInt() == id) return c.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean open(JsonObject l) {
        return l.get("active").getAsBoolean() && l.get("buyer").isJsonNull() && l.get("expire_date").getAsLong() >= GameServer.now();
    }

    private List<JsonObject> own(GameServer.Player p) {
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject l : listings) {
            if (l.get("seller_id").getAsInt() == p.id && l.get("active").getAsBoolean()) mine.add(l);
        }
        return mine;
    }

    private int slotsLeft(GameServer.Player p) {
        int used = 0;
        for (JsonObject l : own(p)) {
            if (open(l)) used++;
        }
        return Math.max(0, LISTING_SLOTS - used);
    }

    /** The mean minimum bid of the piece's listings so far, or 1 when it was never listed. */
    private int averagePrice(int pieceId) {
        int sum = 0;
        int n = 0;
        for (JsonObject l : listings) {
            if (l.getAsJsonObject("component").get("id").getAsInt() == pieceId) {
                sum += l.get("minimum_bid").getAsInt();
                n++;
            }
        }
        return n == 0 ? 1 : Math.round((float) sum / n);
    }

    private JsonObject listing(GameServer.Player p, int pieceId, int minimumBid) {
        addCount(p.components, pieceId, -1);
        JsonObject l = new JsonObject();
        l.addProperty("id", s.nextId++);
        l.addProperty("minimum_bid", minimumBid);
        l.addProperty("expire_date", GameServer.now() + LISTING_SECONDS);
        l.addProperty("active", true);
        l.add("buyer", com.google.gson.JsonNull.INSTANCE);
        l.add("component", piece(pieceId));
        l.addProperty("seller_id", p.id);
        listings.add(l);
        return l;
    }

    /** The player's listings (if asked) and the state they changed (pieces, crates, bank). */
    private GameServer.Reply reply(GameServer.Player p, boolean withListings) {
        JsonObject g = new JsonObject();
        if (withListings) {
            JsonArray list = new JsonArray();
            for (JsonObject l : own(p)) list.add(l);
            g.add("listings", list);
        }
        g.add("components", GarageRoutes.componentList(s, p));
        g.add("crates", GarageRoutes.crateList(p));
        JsonObject bank = new JsonObject();
        bank.addProperty("cash", p.cash);
        bank.addProperty("premium", p.premium);
        g.add("bank_account", bank);
        return GameServer.ok(g);
    }

    private JsonObject ownListing(GameServer.Call c) {
        int id = c.intParam("listing_id", -1);
        for (JsonObject l : own(c.player)) {
            if (l.get("id").getAsInt() == id) return l;
        }
        return null;
    }

    // ---- selling ----

    private GameServer.Reply sellInfo(GameServer.Call c) {
        int pieceId = c.intParam("component_id", -1);
        if (piece(pieceId) == null) return GameServer.error(404, "No such piece.");
        JsonObject o = new JsonObject();
        o.addProperty("premium_listing_cost", PREMIUM_LISTING_COST);
        o.addProperty("listings_remaining", slotsLeft(c.player));
        o.addProperty("average_price", averagePrice(pieceId));
        return GameServer.ok(o);
    }

    private GameServer.Reply create(GameServer.Call c) {
        int pieceId = c.intParam("component_id", -1);
        int minimumBid = c.intParam("minimum_bid", 0);
        boolean premium = "true".equals(c.params.get("premium"));
        if (piece(pieceId) == null) return GameServer.error(404, "No such piece.");
        // Relisting takes the piece back from an expired, unsold listing of it.
        JsonObject expired = null;
        for (JsonObject l : own(c.player)) {
            if (l.getAsJsonObject("component").get("id").getAsInt() == pieceId && l.get("buyer").isJsonNull() && !open(l)) expired = l;
        }
        if (expired == null && count(c.player.components, pieceId) <= 0) return GameServer.error(400, "You don't own this piece.");
        if (minimumBid < 1) return GameServer.error(400, "The minimum bid must be at least 1 crate.");
        if (slotsLeft(c.player) == 0) {
            if (!premium) return GameServer.error(400, "All your listing slots are in use.");
            if (c.intParam("expected_premium_cost", -1) != PREMIUM_LISTING_COST) return GameServer.error(400, "The listing price has changed.");
            if (c.player.premium < PREMIUM_LISTING_COST) return GameServer.error(400, "You don't have enough premium.");
            c.player.premium -= PREMIUM_LISTING_COST;
        }
        if (expired != null) {
            expired.addProperty("active", false);
            addCount(c.player.components, pieceId, 1);
        }
        listing(c.player, pieceId, minimumBid);
        return reply(c.player, true);
    }

    /** An unsold listing ends; its piece goes back to the seller. */
    private GameServer.Reply remove(GameServer.Call c) {
        JsonObject l = ownListing(c);
        if (l == null) return GameServer.error(404, "No such listing.");
        if (!l.get("buyer").isJsonNull()) return GameServer.error(400, "This piece is sold; collect your crates.");
        l.addProperty("active", false);
        addCount(c.player.components, l.getAsJsonObject("component").get("id").getAsInt(), 1);
        return reply(c.player, true);
    }

    /** A sold listing ends; the seller gets its price in crates of the piece's car. */
    private GameServer.Reply collect(GameServer.Call c) {
        JsonObject l = ownListing(c);
        if (l == null) return GameServer.error(404, "No such listing.");
        if (l.get("buyer").isJsonNull()) return GameServer.error(400, "This piece hasn't been sold.");
        l.addProperty("active", false);
        addCount(c.player.crates, l.getAsJsonObject("component").get("car_id").getAsInt(), l.get("minimum_bid").getAsInt());
        return reply(c.player, true);
    }

    // ---- buying ----

    /** Free bids used and when the count starts again, per player. */
    private final Map<GameServer.Player, long[]> bids = new java.util.HashMap<GameServer.Player, long[]>();

    private long[] bids(GameServer.Player p) {
        long[] b = bids.get(p);
        if (b == null || b[1] < GameServer.now()) bids.put(p, b = new long[] {0, GameServer.now() + BID_WINDOW_SECONDS});
        return b;
    }

    private GameServer.Reply bidInfo(GameServer.Call c) {
        int pieceId = c.intParam("component_id", -1);
        if (piece(pieceId) == null) return GameServer.error(404, "No such piece.");
        long[] b = bids(c.player);
        JsonObject o = new JsonObject();
        o.addProperty("bids_remaining", FREE_BIDS - b[0]);
        o.addProperty("premium_bid_cost", PREMIUM_BID_COST);
        o.addProperty("average_price", averagePrice(pieceId));
        o.addProperty("expire_date", b[1]);
        return GameServer.ok(o);
    }

    private GameServer.Reply purchase(GameServer.Player p, int pieceId, int bid) {
        JsonObject piece = piece(pieceId);
        if (piece == null) return GameServer.error(404, "No such piece.");
        int carId = piece.get("car_id").getAsInt();
        if (bid < 1) return GameServer.error(400, "A bid is at least 1 crate.");
        if (count(p.crates, carId) < bid) return GameServer.error(400, "You don't have " + bid + " crates for this bid.");
        long[] b = bids(p);
        if (b[0] >= FREE_BIDS && p.premium < PREMIUM_BID_COST) return GameServer.error(400, "You don't have enough premium for another bid.");
        JsonObject best = null;
        boolean offered = false;
        for (JsonObject l : listings) {
            if (!open(l) || l.get("seller_id").getAsInt() == p.id || l.getAsJsonObject("component").get("id").getAsInt() != pieceId) continue;
            offered = true;
            if (l.get("minimum_bid").getAsInt() <= bid && (best == null || l.get("minimum_bid").getAsInt() < best.get("minimum_bid").getAsInt())) best = l;
        }
        if (best == null) return GameServer.error(400, offered ? "Your bid is below every seller's minimum bid." : "Nobody is selling this piece.");
        // Only a bid that buys uses the day's free bid, or premium once that is used.
        if (b[0] >= FREE_BIDS) {
            p.premium -= PREMIUM_BID_COST;
        } else {
            b[0]++;
        }
        addCount(p.crates, carId, -best.get("minimum_bid").getAsInt());
        addCount(p.components, pieceId, 1);
        best.add("buyer", s.user(p));
        best.addProperty("expire_date", GameServer.now() - 1);
        // The buyer's own listings are unchanged, so the reply leaves them out.
        return reply(p, false);
    }
}
