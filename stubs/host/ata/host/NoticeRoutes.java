// Stand-in for the game server's notice answers (not the real server): each player's notices and how far they have read them.
package ata.host;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ata.host.GameServer.Call;
import ata.host.GameServer.Player;
import ata.host.GameServer.Reply;
import ata.host.GameServer.Route;

/**
 * The notices a player holds (GET /notices in GameServer lists those after last_id) and the last
 * one the player has viewed. Other routes, and tests standing in for another player's act, add
 * notices with {@link #add}.
 */
public class NoticeRoutes {
    /** Notice types (the app's Notice constants). */
    public static final int NEW_FRIEND = 0, NEW_PRIVATE_MESSAGE = 1, NEW_WALL_POST = 2, NEW_FRIEND_REQUEST = 3,
            ACHIEVEMENT = 5, TURF_TAKEOVER = 6;

    void register(List<Route> r) {
        r.add(new Route("POST", "/notices/last_viewed_id", true, this::lastViewed));
    }

    /** Only moves forward, and never past the newest notice the player holds. */
    private Reply lastViewed(Call c) {
        int last = c.intParam("last_id", -1);
        int newest = 0;
        for (JsonObject n : c.player.notices) newest = Math.max(newest, n.get("id").getAsInt());
        if (last < 0 || last > newest) return GameServer.error(400, "No such notice.");
        c.player.noticesLastViewed = Math.max(c.player.noticesLastViewed, last);
        JsonObject o = new JsonObject();
        o.addProperty("server_time", GameServer.now());
        o.addProperty("notices_last_viewed_id", c.player.noticesLastViewed);
        return GameServer.ok(o);
    }

    // ---- state an earlier session would have left (sent at the next login) ----

    /** The player's first car has a part of this type under construction, ready in so many seconds. */
    public static void buildingPart(GameServer s, String username, int partTypeId, int seconds) {
        synchronized (s) {
            Player p = s.byName.get(username.toLowerCase());
            JsonObject type = s.techTree.getAsJsonObject("parts").getAsJsonObject(Integer.toString(partTypeId));
            String category = s.techTree.getAsJsonObject("part_categories")
                    .getAsJsonObject(type.get("category_id").getAsString()).get("category").getAsString();
            JsonObject part = new JsonObject();
            part.addProperty("id", s.nextId++);
            part.addProperty("type_id", partTypeId);
            part.addProperty("status", 0);
            part.addProperty("equipped", false);
            part.add("stats", new JsonObject());
            part.addProperty("built_time", GameServer.now() + seconds);
            p.cars.get(0).getAsJsonObject().getAsJsonObject("parts").getAsJsonArray(category).add(part);
        }
    }

    /** The player's driver is training one point of each stat, done in so many seconds. */
    public static void training(GameServer s, String username, int seconds) {
        synchronized (s) {
            Player p = s.byName.get(username.toLowerCase());
            JsonObject pending = new JsonObject();
            for (String stat : new String[] {"steering", "throttle", "brake_control", "focus"}) pending.addProperty(stat, 1);
            p.driver.add("pending_stats", pending);
            p.driver.addProperty("stats_completion_time", GameServer.now() + seconds);
        }
    }

    /** The player's driver is one unit short of a full tank, which fills in so many seconds. */
    public static void fuelShort(GameServer s, String username, int seconds) {
        synchronized (s) {
            Player p = s.byName.get(username.toLowerCase());
            int regen = s.config().get("energy_regen_time").getAsInt();
            p.driver.addProperty("energy", s.config().get("max_energy").getAsInt() - 1);
            p.driver.addProperty("energy_last_updated_date", GameServer.now() - (regen - seconds));
        }
    }

    /** Tells the player that the first PvP turf of the city has been taken over; returns its id. */
    public static int turfTakenOver(GameServer s, String username, int cityId) {
        synchronized (s) {
            for (JsonObject t : s.pvpTurfs.values()) {
                if (t.get("city_id").getAsInt() != cityId) continue;
                turfNotice(s, username, t);
                return t.get("id").getAsInt();
            }
            return 0;
        }
    }

    /** A PvP turf changes hands: its former owner, when a player, is told. */
    static void takenOver(GameServer s, JsonObject formerOwner, JsonObject turf) {
        Player p = formerOwner == null ? null : s.byDriver.get(formerOwner.get("id").getAsInt());
        if (p != null) turfNotice(s, p.username, turf);
    }

    private static void turfNotice(GameServer s, String username, JsonObject t) {
        add(s, username, TURF_TAKEOVER, t.get("name").getAsString() + " was taken over!",
                "popup_message", t.get("name").getAsString() + " was taken over!",
                "city_id", t.get("city_id").getAsString(), "district_id", t.get("district_id").getAsString(),
                "turf_id", t.get("id").getAsString());
    }

    /** The messages of the player's notices, oldest first. */
    public static List<String> messages(GameServer s, String username) {
        synchronized (s) {
            List<String> out = new ArrayList<String>();
            for (JsonObject n : s.byName.get(username.toLowerCase()).notices) out.add(n.get("message").getAsString());
            return out;
        }
    }

    /**
     * Gives the player a notice with the next id; data holds key/value pairs (popup_title,
     * popup_message, city_id, district_id, turf_id).
     */
    public static JsonObject add(GameServer s, String username, int type, String message, String... data) {
        synchronized (s) {
            Player p = s.byName.get(username.toLowerCase());
            JsonObject n = new JsonObject();
            n.addProperty("id", s.nextId++);
            n.addProperty("type", type);
            n.addProperty("message", message);
            JsonObject d = new JsonObject();
            for (int i = 0; i + 1 < data.length; i += 2) d.addProperty(data[i], data[i + 1]);
            n.add("data", d);
            p.notices.add(n);
            return n;
        }
    }
}
