// Stand-in game server's tutorial answers (not the real server): the tutorial stage a player reached and tutorial unlocks.
package ata.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

/** Each answer is computed from the request and the player's state kept by {@link GameServer}. */
public class TutorialRoutes {
    private final GameServer server;

    private TutorialRoutes(GameServer server) {
        this.server = server;
    }

    static void register(GameServer server, List<GameServer.Route> r) {
        TutorialRoutes t = new TutorialRoutes(server);
        r.add(new GameServer.Route("POST", "/users/self/tutorial_stage", true, t::tutorialStage));
        r.add(new GameServer.Route("POST", "/users/self/unlock/(\\d+)", true, t::unlock));
    }

    /** Keeps the furthest tutorial task the player has completed. */
    private GameServer.Reply tutorialStage(GameServer.Call c) {
        int stage = c.intParam("tutorial_stage", -1);
        if (!server.techTree.getAsJsonObject("tutorial_task").has(Integer.toString(stage))) {
            return GameServer.error(400, "No such tutorial task.");
        }
        c.player.tutorialStage = Math.max(c.player.tutorialStage, stage);
        return GameServer.ok(new JsonObject());
    }

    /**
     * A tutorial unlock opens a district of the first city (the unlock type id is the district's
     * id), once the player has reached the tutorial stage that hands it out.
     */
    private GameServer.Reply unlock(GameServer.Call c) {
        int district = c.pathInt(1);
        JsonObject first = null;
        for (Map.Entry<String, JsonElement> e : server.techTree.getAsJsonObject("cities").entrySet()) {
            JsonObject city = e.getValue().getAsJsonObject();
            if (city.get("sort_rank").getAsInt() == 1) first = city;
        }
        if (first == null || first.getAsJsonObject("districts") == null
                || !first.getAsJsonObject("districts").has(Integer.toString(district))) {
            return GameServer.error(404, "Nothing to unlock.");
        }
        if (c.player.tutorialStage == 0) return GameServer.error(403, "Not yet.");
        JsonArray open = c.player.unlockedCities.getAsJsonArray(first.get("id").getAsString());
        boolean has = false;
        for (JsonElement d : open) has |= d.getAsInt() == district;
        if (!has) open.add(new JsonPrimitive(district));
        JsonObject g = new JsonObject();
        g.addProperty("server_time", GameServer.now());
        g.add("unlocked_cities", c.player.unlockedCities);
        return GameServer.ok(g);
    }

    // ---- for tests ----

    /**
     * Every player who signs up from now on is past the tutorial: a driver with 20 trained points
     * counts as such (the tasks' completion data), as an earlier session would have left him.
     */
    public static void pastTutorialAtSignUp(GameServer server) {
        synchronized (server) {
            server.pastTutorialAtSignUp = true;
        }
    }

    /** The furthest tutorial task id the player has reported completed. */
    public static int stage(GameServer server, String username) {
        synchronized (server) {
            return server.byName.get(username.toLowerCase()).tutorialStage;
        }
    }
}
