// Stand-in server routes for settings, feedback, forum, fuel and asset updates (part of the GameServer stand-in).
package ata.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Feedback (POST /feedback), the forum page (GET /forum), fuel refills
 * (POST /drivers/{id}/refill_energy) and newer copies of the files named in the app's
 * asset_manifest.json (GET /{path}), plus the controls tests use to change a player's state as
 * play elsewhere would (fuel spent, exp earned) and to publish a newer asset.
 */
public class SettingsRoutes {
    private static final Map<GameServer, SettingsRoutes> ALL = new WeakHashMap<GameServer, SettingsRoutes>();

    private final GameServer server;
    /** Feedback messages received, oldest first. */
    private final List<String> feedback = new ArrayList<String>();
    /** Published asset path → [bytes, last-modified seconds]. */
    private final Map<String, Object[]> assets = new HashMap<String, Object[]>();

    private SettingsRoutes(GameServer server) {
        this.server = server;
    }

    public static synchronized SettingsRoutes of(GameServer server) {
        SettingsRoutes r = ALL.get(server);
        if (r == null) {
            r = new SettingsRoutes(server);
            ALL.put(server, r);
        }
        return r;
    }

    List<GameServer.Route> routes() {
        List<GameServer.Route> r = new ArrayList<GameServer.Route>();
        r.add(new GameServer.Route("POST", "/feedback", true, this::feedback));
        r.add(new GameServer.Route("GET", "/forum", true, this::forum));
        r.add(new GameServer.Route("POST", "/drivers/(\\d+)/refill_energy", true, this::refillEnergy));
        for (String path : manifestPaths()) {
            r.add(new GameServer.Route("GET", "/" + Pattern.quote(path), false, this::asset));
        }
        return r;
    }

    // ---- controls for tests ----

    public synchronized List<String> feedback() {
        return new ArrayList<String>(feedback);
    }

    /** The player's fuel as racing would leave it: energy units, last updated secondsAgo. */
    public void setEnergy(String username, int energy, long secondsAgo) {
        synchronized (server) {
            JsonObject d = player(username).driver;
            d.addProperty("energy", energy);
            d.addProperty("energy_last_updated_date", GameServer.now() - secondsAgo);
        }
    }

    /** Exp earned as a race would give it; each full exp_required raises the level by one. */
    public void addExp(String username, int exp) {
        synchronized (server) {
            JsonObject d = player(username).driver;
            int have = d.get("exp").getAsInt() + exp;
            int level = d.get("level").getAsInt();
            int required = d.get("exp_required").getAsInt();
            while (have >= required) {
                have -= required;
                level++;
                required = 100 * level;
                d.addProperty("unused_stats", d.get("unused_stats").getAsInt() + 4);
            }
            d.addProperty("exp", have);
            d.addProperty("level", level);
            d.addProperty("exp_required", required);
        }
    }

    /** A newer copy of an asset listed in the app's asset_manifest.json. */
    public synchronized void publishAsset(String path, byte[] content, long lastModifiedSeconds) {
        assets.put(path, new Object[]{content, lastModifiedSeconds});
    }

    // ---- routes ----

    private GameServer.Player player(String username) {
        GameServer.Player p = server.byName.get(username.toLowerCase());
        if (p == null) throw new IllegalArgumentException("no player " + username);
        return p;
    }

    private GameServer.Reply feedback(GameServer.Call c) {
        String message = c.params.get("message");
        if (message == null || message.trim().isEmpty()) return GameServer.error(400, "Please enter a message!");
        synchronized (this) {
            feedback.add(message);
        }
        return GameServer.ok(new JsonObject());
    }

    /** The forum's front page for the signed-in player, with a link to the player's profile. */
    private GameServer.Reply forum(GameServer.Call c) {
        GameServer.Player p = c.player;
        String html = "<html><body><h1>Forum</h1><p>Signed in as " + p.username + "</p>"
                + "<a href=\"/forum?mode=viewprofile&u=" + p.id + "\">" + p.username + "</a></body></html>";
        GameServer.Reply reply = new GameServer.Reply(html);
        return reply;
    }

    /** A full tank for the premium cost in the config; refused when the premium isn't there. */
    private GameServer.Reply refillEnergy(GameServer.Call c) {
        GameServer.Player p = c.player;
        if (p.driver.get("id").getAsInt() != c.pathInt(1)) return GameServer.error(403, "Not your driver.");
        JsonObject config = server.techTreeFile.getAsJsonObject("config");
        int cost = config.get("energy_refill_cost").getAsInt();
        if (p.premium < cost) return GameServer.error(400, "Not enough gold.");
        p.premium -= cost;
        p.driver.addProperty("energy", config.get("max_energy").getAsInt());
        p.driver.addProperty("energy_last_updated_date", GameServer.now());
        JsonObject g = new JsonObject();
        g.addProperty("server_time", GameServer.now());
        JsonArray drivers = new JsonArray();
        drivers.add(p.driver);
        g.add("drivers", drivers);
        JsonObject bank = new JsonObject();
        bank.addProperty("cash", p.cash);
        bank.addProperty("premium", p.premium);
        g.add("bank_account", bank);
        return GameServer.ok(g);
    }

    private synchronized GameServer.Reply asset(GameServer.Call c) throws IOException {
        Object[] a = assets.get(c.path.substring(1));
        if (a == null) return GameServer.error(404, "No newer copy of " + c.path);
        File file = File.createTempFile("asset", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), (byte[]) a[0]);
        GameServer.Reply reply = new GameServer.Reply(file);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        reply.lastModified = http.format(new Date((Long) a[1] * 1000L));
        return reply;
    }

    /** The paths listed in the app's own asset_manifest.json. */
    private static List<String> manifestPaths() {
        List<String> paths = new ArrayList<String>();
        File manifest = new File(System.getProperty("user.dir"), "src/main/assets/asset_manifest.json");
        if (!manifest.isFile()) return paths;
        try {
            JsonObject o = new JsonParser().parse(new String(Files.readAllBytes(manifest.toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : o.getAsJsonArray("assets")) {
                paths.add(e.getAsJsonObject().get("path").getAsString());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return paths;
    }
}
