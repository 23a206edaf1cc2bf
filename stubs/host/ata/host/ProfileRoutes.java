// Stand-in game server's profile answers (not the real server): profiles, status message, avatar, driver stat training, walls.
package ata.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

/** Each answer is computed from the request and the players' state kept by {@link GameServer}. */
public class ProfileRoutes {
    private static final String[] STATS = {"steering", "throttle", "brake_control", "focus"};

    private final GameServer server;

    private ProfileRoutes(GameServer server) {
        this.server = server;
    }

    static void register(GameServer server, List<GameServer.Route> r) {
        ProfileRoutes p = new ProfileRoutes(server);
        // A driver read first ends a training whose time is up.
        r.add(0, new GameServer.Route("GET", "/drivers/(\\d+)", true, c -> {
            GameServer.Player owner = server.byDriver.get(c.pathInt(1));
            if (owner != null) p.finishTraining(owner, false);
            return server.driver(c);
        }));
        r.add(new GameServer.Route("POST", "/users/self/status_message", true, p::statusMessage));
        r.add(new GameServer.Route("POST", "/users/self/avatar", true, p::avatar));
        r.add(new GameServer.Route("POST", "/drivers/(\\d+)/add_stats", true, p::addStats));
        r.add(new GameServer.Route("POST", "/drivers/(\\d+)/speed_up_stats", true, p::speedUpStats));
        r.add(new GameServer.Route("POST", "/users/self/wall/last_viewed", true, p::wallLastViewed));
        r.add(new GameServer.Route("DELETE", "/users/self/wall/(\\d+)", true, p::deleteOwnPost));
        r.add(new GameServer.Route("GET", "/users/(\\d+)/wall", true, p::wall));
        r.add(new GameServer.Route("POST", "/users/(\\d+)/wall", true, p::postOnWall));
    }

    private GameServer.Player byId(int id) {
        for (GameServer.Player p : server.byName.values()) {
            if (p.id == id) return p;
        }
        return null;
    }

    private JsonObject state(GameServer.Player p) {
        finishTraining(p, false);
        JsonObject g = new JsonObject();
        g.addProperty("server_time", GameServer.now());
        g.add("user", server.user(p));
        JsonObject bank = new JsonObject();
        bank.addProperty("cash", p.cash);
        bank.addProperty("premium", p.premium);
        g.add("bank_account", bank);
        JsonArray drivers = new JsonArray();
        drivers.add(p.driver);
        g.add("drivers", drivers);
        return g;
    }

    // ---- profile (read through SocialRoutes' GET /users/{id}) ----

    private GameServer.Reply statusMessage(GameServer.Call c) {
        String message = c.params.get("message");
        if (message == null) return GameServer.error(400, "No message.");
        if (message.length() > 140) return GameServer.error(400, "The status message is too long.");
        c.player.statusMessage = message;
        JsonObject g = new JsonObject();
        g.addProperty("server_time", GameServer.now());
        g.addProperty("status_message", message);
        return GameServer.ok(g);
    }

    /** An avatar costs its tech-tree price; the client's expected cost must match it. */
    private GameServer.Reply avatar(GameServer.Call c) {
        int id = c.intParam("avatar_id", -1);
        JsonObject avatar = server.techTree.getAsJsonObject("avatars").getAsJsonObject(Integer.toString(id));
        if (c.intParam("avatar_type", 0) != 0 || avatar == null || !avatar.get("active").getAsBoolean()) {
            return GameServer.error(400, "No such avatar.");
        }
        int premium = avatar.get("premium_cost").getAsInt();
        int cash = avatar.get("cost").getAsInt();
        if (c.intParam("expected_cost", -1) != premium) return GameServer.error(409, "The avatar's price has changed.");
        if (c.player.premium < premium) return GameServer.error(402, "Not enough premium currency.");
        if (c.player.cash < cash) return GameServer.error(402, "Not enough cash.");
        c.player.premium -= premium;
        c.player.cash -= cash;
        server.setAvatar(c.player, 0, id);
        return GameServer.ok(state(c.player));
    }

    // ---- driver stat training ----

    private static int total(JsonObject stats) {
        int t = 0;
        for (String s : STATS) t += stats.get(s).getAsInt();
        return t;
    }

    private GameServer.Player ownDriver(GameServer.Call c) {
        GameServer.Player p = server.byDriver.get(c.pathInt(1));
        return p == c.player ? p : null;
    }

    /** Adds the pending points to the stats once the training time is up (or at once when forced). */
    void finishTraining(GameServer.Player p, boolean now) {
        JsonObject d = p.driver;
        JsonObject pending = d.getAsJsonObject("pending_stats");
        if (total(pending) == 0 || (!now && d.get("stats_completion_time").getAsLong() > GameServer.now())) return;
        JsonObject stats = d.getAsJsonObject("stats");
        for (String s : STATS) {
            stats.addProperty(s, stats.get(s).getAsInt() + pending.get(s).getAsInt());
            pending.addProperty(s, 0);
        }
        d.addProperty("total_driver_stats", total(stats));
        d.addProperty("stats_completion_time", GameServer.now() - 1);
    }

    /**
     * Points bought beyond the avatar's own stats index the tech tree's stat costs: cash per
     * point, and minutes of training added up.
     */
    private GameServer.Reply addStats(GameServer.Call c) {
        GameServer.Player p = ownDriver(c);
        if (p == null) return GameServer.error(403, "Not your driver.");
        finishTraining(p, false);
        JsonObject d = p.driver;
        if (total(d.getAsJsonObject("pending_stats")) > 0) return GameServer.error(409, "The driver is still training.");
        int points = 0;
        for (String s : STATS) {
            int n = c.intParam(s, 0);
            if (n < 0) return GameServer.error(400, "Negative points.");
            points += n;
        }
        if (points == 0) return GameServer.error(400, "No points given.");
        if (points > d.get("unused_stats").getAsInt()) return GameServer.error(400, "Not enough unused points.");
        JsonObject avatar = server.techTree.getAsJsonObject("avatars").getAsJsonObject(Integer.toString(p.avatarId));
        int base = avatar == null ? 0 : total(avatar);
        int bought = total(d.getAsJsonObject("stats")) - base;
        long cash = 0;
        long minutes = 0;
        for (int i = 1; i <= points; i++) {
            JsonObject cost = server.techTree.getAsJsonObject("stat_costs").getAsJsonObject(Integer.toString(bought + i));
            if (cost == null) return GameServer.error(400, "No price for stat point " + (bought + i) + ".");
            cash += cost.get("cost").getAsLong();
            minutes += cost.get("time").getAsLong();
        }
        if (cash > p.cash) return GameServer.error(402, "Not enough cash.");
        p.cash -= cash;
        JsonObject pending = d.getAsJsonObject("pending_stats");
        for (String s : STATS) pending.addProperty(s, c.intParam(s, 0));
        d.addProperty("unused_stats", d.get("unused_stats").getAsInt() - points);
        d.addProperty("stats_completion_time", GameServer.now() + minutes * 60);
        return GameServer.ok(state(p));
    }

    /** The premium price of the time left, from the config's (seconds, premium) steps, with the stat discounts. */
    private GameServer.Reply speedUpStats(GameServer.Call c) {
        GameServer.Player p = ownDriver(c);
        if (p == null) return GameServer.error(403, "Not your driver.");
        finishTraining(p, false);
        JsonObject d = p.driver;
        int pending = total(d.getAsJsonObject("pending_stats"));
        if (pending == 0) return GameServer.error(409, "The driver is not training.");
        long left = d.get("stats_completion_time").getAsLong() - GameServer.now();
        JsonObject config = server.techTreeFile.getAsJsonObject("config");
        JsonArray k = config.getAsJsonArray("premium_cost_constants");
        int n = k.size();
        double cost;
        if (left <= k.get(0).getAsInt()) {
            cost = Math.ceil(k.get(1).getAsDouble() * left / k.get(0).getAsDouble());
        } else if (left >= k.get(n - 2).getAsInt()) {
            cost = Math.ceil(k.get(n - 1).getAsDouble() * left / k.get(n - 2).getAsDouble());
        } else {
            int i = 0;
            while (left > k.get(i + 2).getAsInt()) i += 2;
            cost = k.get(i + 1).getAsInt() + Math.ceil((k.get(i + 3).getAsDouble() - k.get(i + 1).getAsDouble())
                    * (left - k.get(i).getAsDouble()) / (k.get(i + 2).getAsDouble() - k.get(i).getAsDouble()));
        }
        double discount = pending == 2 ? config.get("level_one_stat_discount").getAsDouble()
                : pending >= 3 ? config.get("level_two_stat_discount").getAsDouble() : 0;
        long premium = (long) Math.ceil(cost * (1 - discount));
        if (premium > p.premium) return GameServer.error(402, "Not enough premium currency.");
        p.premium -= premium;
        finishTraining(p, true);
        return GameServer.ok(state(p));
    }

    // ---- walls ----

    private GameServer.Reply wall(GameServer.Call c) {
        GameServer.Player owner = byId(c.pathInt(1));
        if (owner == null) return GameServer.error(404, "No such user.");
        JsonArray list = new JsonArray();
        for (int i = owner.wall.size() - 1; i >= 0; i--) list.add(owner.wall.get(i));
        return GameServer.response(list);
    }

    private GameServer.Reply postOnWall(GameServer.Call c) {
        GameServer.Player owner = byId(c.pathInt(1));
        if (owner == null) return GameServer.error(404, "No such user.");
        String comment = c.params.get("comment");
        if (comment == null || comment.trim().isEmpty()) return GameServer.error(400, "Empty message");
        if (comment.length() > 255) return GameServer.error(400, "The wall post is too long");
        return GameServer.response(post(c.player, owner, comment));
    }

    private JsonObject post(GameServer.Player from, GameServer.Player owner, String comment) {
        JsonObject post = new JsonObject();
        post.addProperty("id", server.nextId++);
        post.add("user", server.user(from));
        post.addProperty("timestamp", GameServer.now());
        post.addProperty("comment", comment);
        owner.wall.add(post);
        if (owner != from) {
            NoticeRoutes.add(server, owner.username, NoticeRoutes.NEW_WALL_POST, from.username + " wrote on your wall.",
                    "popup_message", "New wall post from " + from.username + "!");
        }
        return post;
    }

    /** On the own wall a player deletes any post; elsewhere none. */
    private GameServer.Reply deleteOwnPost(GameServer.Call c) {
        int id = c.pathInt(1);
        for (int i = 0; i < c.player.wall.size(); i++) {
            if (c.player.wall.get(i).get("id").getAsInt() == id) {
                c.player.wall.remove(i);
                return GameServer.response(new JsonPrimitive(true));
            }
        }
        return GameServer.error(404, "No such post.");
    }

    private GameServer.Reply wallLastViewed(GameServer.Call c) {
        c.player.wallLastViewed = c.intParam("post_id", c.player.wallLastViewed);
        return GameServer.response(new JsonPrimitive(true));
    }

    // ---- for tests ----

    /** One player writes on another's wall. */
    public static void postOnWall(GameServer server, String from, String wallOwner, String comment) {
        synchronized (server) {
            new ProfileRoutes(server).post(server.byName.get(from.toLowerCase()), server.byName.get(wallOwner.toLowerCase()), comment);
        }
    }

    /** The comments on a player's wall, oldest first. */
    public static List<String> wall(GameServer server, String owner) {
        synchronized (server) {
            List<String> out = new java.util.ArrayList<String>();
            for (JsonObject post : server.byName.get(owner.toLowerCase()).wall) out.add(post.get("comment").getAsString());
            return out;
        }
    }

    /** A player's state as the server keeps it: status_message, avatar_id, cash, premium and the driver. */
    public static JsonObject player(GameServer server, String name) {
        synchronized (server) {
            GameServer.Player p = server.byName.get(name.toLowerCase());
            JsonObject o = new JsonObject();
            o.addProperty("status_message", p.statusMessage);
            o.addProperty("avatar_id", p.avatarId);
            o.addProperty("cash", p.cash);
            o.addProperty("premium", p.premium);
            o.add("driver", p.driver);
            return o;
        }
    }

    /** The player's driver gets points to place, as a level-up gives. */
    public static void grantStatPoints(GameServer server, String username, int points) {
        synchronized (server) {
            JsonObject d = server.byName.get(username.toLowerCase()).driver;
            d.addProperty("unused_stats", d.get("unused_stats").getAsInt() + points);
        }
    }
}
