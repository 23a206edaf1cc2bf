// Stand-in for the game server's store answers (not the real server): cash and crate packs sold for premium, Play purchases provisioned once.
package ata.host;

import com.android.vending.billing.StandInBillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import ata.host.GameServer.Call;
import ata.host.GameServer.Player;
import ata.host.GameServer.Reply;
import ata.host.GameServer.Route;

/**
 * The store's paths. Prices and packs are this server's own; a buy is refused when the player's
 * premium is short or the pack the client saw is not the one on sale. A crate pack opens into
 * components of its car's parts, picked here. A Play purchase is provisioned only while the Play
 * Store's record holds it, owned and unconsumed, and only once.
 */
public class StoreRoutes {
    /** Cash packs: id, cash, premium cost, state (0 normal, 1 sale, 2 popular). */
    static final int[][] CASH_PACKS = {{1, 2500, 5, 0}, {2, 12000, 20, 2}, {3, 40000, 60, 1}};
    /** Crate packs: id, car type id, crates, premium cost, state. */
    static final int[][] CRATE_PACKS = {{1, 1, 3, 10, 0}, {2, 2, 10, 30, 2}};
    /** Premium sold through Play: sku, premium points, price in cents; the host lists them in the Play billing stand-in. */
    static final Object[][] PLAY_PRODUCTS = {{"premium_50", 50, 99}, {"premium_300", 300, 499}, {"premium_1000", 1000, 1499}};

    private final GameServer server;
    private final Set<String> provisioned = new HashSet<String>();
    private final Random random = new Random();

    StoreRoutes(GameServer server) {
        this.server = server;
    }

    void register(List<Route> r) {
        r.add(new Route("GET", "/store/cash", true, this::cashPacks));
        r.add(new Route("GET", "/store/crates", true, this::cratePacks));
        r.add(new Route("POST", "/store/cash/(\\d+)", true, this::buyCash));
        r.add(new Route("POST", "/store/crates/(\\d+)", true, this::buyCrates));
        r.add(new Route("GET", "/android/products", true, this::products));
        r.add(new Route("POST", "/android/purchase_product", true, this::purchaseProduct));
    }

    private Reply cashPacks(Call c) {
        JsonArray list = new JsonArray();
        for (int[] p : CASH_PACKS) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p[0]);
            o.addProperty("cash", p[1]);
            o.addProperty("premium_cost", p[2]);
            o.addProperty("description", "A bag of <b>$" + p[1] + "</b>");
            o.addProperty("sort_rank", p[0]);
            o.addProperty("state", p[3]);
            list.add(o);
        }
        return GameServer.response(list);
    }

    private Reply cratePacks(Call c) {
        JsonArray list = new JsonArray();
        for (int[] p : CRATE_PACKS) {
            JsonObject car = server.techTree.getAsJsonObject("cars").getAsJsonObject(Integer.toString(p[1]));
            JsonObject o = new JsonObject();
            o.addProperty("id", p[0]);
            o.addProperty("car_id", p[1]);
            o.addProperty("num_crates", p[2]);
            o.addProperty("premium_cost", p[3]);
            o.addProperty("description", "Parts for the " + car.get("make").getAsString() + " " + car.get("model").getAsString());
            o.addProperty("sort_rank", p[0]);
            o.addProperty("state", p[4]);
            list.add(o);
        }
        return GameServer.response(list);
    }

    private static int[] pack(int[][] packs, int id) {
        for (int[] p : packs) {
            if (p[0] == id) return p;
        }
        return null;
    }

    private Reply buyCash(Call c) {
        int[] p = pack(CASH_PACKS, c.pathInt(1));
        if (p == null) return GameServer.error(404, "No such pack.");
        if (c.intParam("expected_cash_value", -1) != p[1]) return GameServer.error(409, "This pack has changed. Please look again.");
        if (c.player.premium < p[2]) return GameServer.error(400, "Not enough premium.");
        c.player.premium -= p[2];
        c.player.cash += p[1];
        JsonObject result = new JsonObject();
        result.addProperty("cash", p[1]);
        JsonObject o = bank(c.player);
        o.add("purchase_result", result);
        return GameServer.ok(o);
    }

    private Reply buyCrates(Call c) {
        int[] p = pack(CRATE_PACKS, c.pathInt(1));
        if (p == null) return GameServer.error(404, "No such pack.");
        if (c.intParam("expected_num_crates", -1) != p[2]) return GameServer.error(409, "This pack has changed. Please look again.");
        if (c.player.premium < p[3]) return GameServer.error(400, "Not enough premium.");
        List<JsonObject> pieces = new ArrayList<JsonObject>();
        for (Map.Entry<String, JsonElement> e : server.techTree.getAsJsonObject("parts").entrySet()) {
            JsonObject part = e.getValue().getAsJsonObject();
            if (part.get("car_id").getAsInt() != p[1]) continue;
            for (JsonElement piece : part.getAsJsonArray("part_components")) pieces.add(piece.getAsJsonObject());
        }
        if (pieces.isEmpty()) return GameServer.error(404, "No parts for this car.");
        c.player.premium -= p[3];
        JsonArray rewards = new JsonArray();
        JsonArray changed = new JsonArray();
        for (int i = 0; i < p[2]; i++) {
            JsonObject piece = pieces.get(random.nextInt(pieces.size()));
            JsonObject owned = component(c.player, piece);
            changed.add(owned);
            JsonObject reward = new JsonObject();
            reward.addProperty("type", "crate");
            reward.add("value", piece.get("id"));
            reward.addProperty("rarity", 0);
            reward.add("description", piece.get("name"));
            reward.addProperty("is_opened", false);
            rewards.add(reward);
        }
        JsonObject o = bank(c.player);
        o.add("components", changed);
        o.add("purchase_result", rewards);
        return GameServer.ok(o);
    }

    /** Adds one of this part component to the player's and returns the player's entry for it. */
    private JsonObject component(Player p, JsonObject piece) {
        int id = piece.get("id").getAsInt();
        GarageRoutes.addCount(p.components, id, 1);
        JsonObject owned = new JsonObject();
        owned.addProperty("id", id);
        owned.addProperty("count", GarageRoutes.count(p.components, id));
        owned.addProperty("last_modified", GameServer.now());
        owned.add("component", piece);
        return owned;
    }

    private static JsonObject bank(Player p) {
        JsonObject bank = new JsonObject();
        bank.addProperty("cash", p.cash);
        bank.addProperty("premium", p.premium);
        JsonObject o = new JsonObject();
        o.addProperty("server_time", GameServer.now());
        o.add("bank_account", bank);
        return o;
    }

    /** The premium packs sold through Play for this app. */
    private Reply products(Call c) {
        if (!Host.PACKAGE.equals(c.params.get("package_name"))) return GameServer.error(404, "No such package.");
        JsonArray list = new JsonArray();
        for (Object[] p : PLAY_PRODUCTS) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p[1] + " Premium");
            o.addProperty("description", "<b>" + p[1] + "</b> premium to spend in the game");
            o.addProperty("product_id", (String) p[0]);
            o.addProperty("product_balance", 0);
            o.addProperty("product_points", (Integer) p[1]);
            o.addProperty("price", (Integer) p[2]);
            o.add("product_item_list", new JsonArray());
            list.add(o);
        }
        return GameServer.response(list);
    }

    /**
     * Credits a Play purchase. The purchase data must be what the Play Store's record holds for
     * its token (owned, not consumed), for this package and a product sold here; each token once.
     */
    private Reply purchaseProduct(Call c) {
        String data = c.params.get("signed_data");
        if (!Host.PACKAGE.equals(c.params.get("package_name")) || data == null) return GameServer.error(400, "No purchase.");
        JsonObject purchase = new JsonParser().parse(data).getAsJsonObject();
        String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : null;
        if (token == null || !StandInBillingService.holds(data)) return GameServer.error(403, "The Play Store has no such purchase.");
        if (!Host.PACKAGE.equals(purchase.get("packageName").getAsString())) return GameServer.error(403, "The purchase is for another app.");
        Object[] product = null;
        for (Object[] p : PLAY_PRODUCTS) {
            if (p[0].equals(purchase.get("productId").getAsString())) product = p;
        }
        if (product == null) return GameServer.error(404, "No such product.");
        if (!provisioned.add(token)) return GameServer.error(409, "This purchase was already provisioned.");
        c.player.premium += (Integer) product[1];
        JsonObject o = bank(c.player);
        o.addProperty("rewarded_amount", (Integer) product[1]);
        return GameServer.ok(o);
    }
}
