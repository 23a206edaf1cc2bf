// Stand-in for the game server's social side (not the real one): relationships, private messages, global chat and player search, kept per player.
package ata.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A player follows others (Player.follows). Two who follow each other are friends; someone who
 * follows you whom you don't follow is a friend request. A private message lands in the
 * receiver's inbox: "read" once the unread badge is reset or the conversation fetched, "opened"
 * once the conversation is fetched; it counts as unread until then. Global chat is the server's chat list.
 */
public class SocialRoutes {
    private final GameServer s;

    private SocialRoutes(GameServer s) {
        this.s = s;
    }

    static void add(GameServer server, List<GameServer.Route> r) {
        SocialRoutes x = new SocialRoutes(server);
        r.add(new GameServer.Route("GET", "/relationships/friends", true, c -> x.list(c, true)));
        r.add(new GameServer.Route("GET", "/relationships/followers", true, c -> x.list(c, false)));
        r.add(new GameServer.Route("POST", "/relationships/add", true, c -> x.follow(c.player, x.ids(c).get(0))));
        r.add(new GameServer.Route("POST", "/relationships/adds", true, x::follows));
        r.add(new GameServer.Route("POST", "/relationships/(reject|break)s?", true, x::drop));
        r.add(new GameServer.Route("POST", "/users/search", true, x::search));
        r.add(new GameServer.Route("GET", "/users/(\\d+)", true, x::profile));
        r.add(new GameServer.Route("POST", "/messages/unread_count/reset", true, x::resetUnread));
        r.add(new GameServer.Route("GET", "/messages", true, x::inbox));
        r.add(new GameServer.Route("GET", "/messages/(\\d+)", true, x::conversation));
        r.add(new GameServer.Route("POST", "/messages/(\\d+)", true, x::send));
        r.add(new GameServer.Route("POST", "/chat/global", true, x::say));
    }

    // ---- control for the harness and tests: other players acting ----

    /** A second player known to the server, with the usual starting state; returns its id. */
    public static int addPlayer(GameServer server, String name) {
        synchronized (server) {
            GameServer.Player p = new GameServer.Player();
            p.id = server.nextId++;
            p.username = name;
            server.byName.put(name.toLowerCase(), p);
            server.newPlayerState(p);
            server.setAvatar(p, 0, 1 + server.byName.size() % 3);
            return p.id;
        }
    }

    /** The named player sends a friend request to (or accepts one from) another. */
    public static void follow(GameServer server, String from, String to) {
        synchronized (server) {
            new SocialRoutes(server).befriend(server.byName.get(from.toLowerCase()), server.byName.get(to.toLowerCase()));
        }
    }

    /** True if the first player follows the second. */
    public static boolean follows(GameServer server, String from, String to) {
        synchronized (server) {
            return server.byName.get(from.toLowerCase()).follows.contains(server.byName.get(to.toLowerCase()).id);
        }
    }

    public static void sendMessage(GameServer server, String from, String to, String text) {
        synchronized (server) {
            new SocialRoutes(server).message(server.byName.get(from.toLowerCase()), server.byName.get(to.toLowerCase()), text);
        }
    }

    /** The texts of the messages one player sent another, oldest first. */
    public static List<String> messages(GameServer server, String from, String to) {
        synchronized (server) {
            GameServer.Player f = server.byName.get(from.toLowerCase());
            List<String> out = new ArrayList<String>();
            for (JsonObject m : server.byName.get(to.toLowerCase()).inbox) {
                if (m.get("from_user_id").getAsInt() == f.id) out.add(m.get("message").getAsString());
            }
            return out;
        }
    }

    public static void say(GameServer server, String from, String text) {
        synchronized (server) {
            new SocialRoutes(server).chatMessage(server.byName.get(from.toLowerCase()), text);
        }
    }

    /** The texts of the global chat, oldest first. */
    public static List<String> chat(GameServer server) {
        synchronized (server) {
            List<String> out = new ArrayList<String>();
            for (JsonObject m : server.chat) out.add(m.get("message").getAsString());
            return out;
        }
    }

    // ---- relationships ----

    private GameServer.Player byId(int id) {
        for (GameServer.Player p : s.byName.values()) {
            if (p.id == id) return p;
        }
        return null;
    }

    /** The user ids of the request: other_user_id fields, repeated in the plural calls' bodies. */
    private List<Integer> ids(GameServer.Call c) throws UnsupportedEncodingException {
        List<Integer> ids = new ArrayList<Integer>();
        String one = c.params.get("other_user_id");
        if (one != null) ids.add(Integer.parseInt(one));
        if (c.body != null && !c.body.isEmpty() && !c.body.startsWith("{")) {
            for (String pair : c.body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "other_user_id".equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                    Integer id = Integer.valueOf(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    if (!ids.contains(id)) ids.add(id);
                }
            }
        }
        if (ids.isEmpty()) throw new IllegalArgumentException("no other_user_id");
        return ids;
    }

    /** The other player as the viewer sees them. */
    private JsonObject relationship(GameServer.Player viewer, GameServer.Player other) {
        JsonObject r = s.user(other);
        r.addProperty("is_followed", viewer.follows.contains(other.id));
        r.addProperty("is_follower", other.follows.contains(viewer.id));
        r.addProperty("is_blocked", false);
        return r;
    }

    /** Friends (mutual follows) or requests (followers not followed back), by id, one page. */
    private GameServer.Reply list(GameServer.Call c, boolean friends) {
        List<GameServer.Player> all = new ArrayList<GameServer.Player>(s.byName.values());
        Collections.sort(all, Comparator.comparingInt(p -> p.id));
        JsonArray page = new JsonArray();
        int offset = c.intParam("offset", 0);
        int limit = c.intParam("limit", 50);
        int index = 0;
        for (GameServer.Player o : all) {
            if (!o.follows.contains(c.player.id) || c.player.follows.contains(o.id) != friends) continue;
            if (index++ >= offset && page.size() < limit) page.add(relationship(c.player, o));
        }
        return GameServer.response(page);
    }

    private GameServer.Reply follow(GameServer.Player me, int otherId) {
        GameServer.Player o = byId(otherId);
        if (o == null) return GameServer.error(404, "User does not exist.");
        if (o == me) return GameServer.error(400, "You can't add yourself.");
        befriend(me, o);
        return GameServer.response(relationship(me, o));
    }

    private GameServer.Reply follows(GameServer.Call c) throws UnsupportedEncodingException {
        JsonArray list = new JsonArray();
        for (int id : ids(c)) {
            GameServer.Player o = byId(id);
            if (o == null || o == c.player) continue;
            befriend(c.player, o);
            list.add(relationship(c.player, o));
        }
        return GameServer.response(list);
    }

    /** me follows o: a request to o, or, when o already follows me, a friendship; o gets a notice of it. */
    private void befriend(GameServer.Player me, GameServer.Player o) {
        if (!me.follows.add(o.id)) return;
        if (o.follows.contains(me.id)) {
            NoticeRoutes.add(s, o.username, NoticeRoutes.NEW_FRIEND, me.username + " accepted your friend request.",
                    "popup_message", me.username + " is now your friend!");
        } else {
            NoticeRoutes.add(s, o.username, NoticeRoutes.NEW_FRIEND_REQUEST, me.username + " wants to be your friend.",
                    "popup_message", "New friend request from " + me.username + "!");
        }
    }

    /** reject: the other's request to me ends; break: both directions end. Maps id to whether one ended. */
    private GameServer.Reply drop(GameServer.Call c) throws UnsupportedEncodingException {
        boolean both = "break".equals(c.match.group(1));
        JsonObject done = new JsonObject();
        for (int id : ids(c)) {
            GameServer.Player o = byId(id);
            boolean ended = o != null && o.follows.remove(c.player.id);
            if (o != null && both) ended |= c.player.follows.remove(o.id);
            done.addProperty(Integer.toString(id), ended);
        }
        return GameServer.response(done);
    }

    // ---- profiles ----

    private JsonObject profileOf(GameServer.Player viewer, GameServer.Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", p.id);
        o.addProperty("username", p.username);
        o.addProperty("avatar_id", p.avatarId);
        o.addProperty("avatar_type", p.avatarType);
        o.addProperty("sent_friend_request", viewer.follows.contains(p.id));
        o.addProperty("friend", viewer.follows.contains(p.id) && p.follows.contains(viewer.id));
        o.addProperty("blocked", false);
        o.addProperty("status_message", p.statusMessage);
        o.add("level", p.driver.get("level"));
        o.add("ego_points", p.driver.get("respect"));
        o.addProperty("turfs_count", 0);
        o.add("total_driver_stats", p.driver.get("total_driver_stats"));
        o.add("cars", p.cars);
        o.add("achievements", new JsonArray());
        return o;
    }

    private GameServer.Reply search(GameServer.Call c) {
        String name = c.params.get("name");
        GameServer.Player p = name == null ? null : s.byName.get(name.trim().toLowerCase());
        if (p == null) return GameServer.error(404, "User does not exist.");
        return GameServer.ok(profileOf(c.player, p));
    }

    private GameServer.Reply profile(GameServer.Call c) {
        GameServer.Player p = byId(c.pathInt(1));
        if (p == null) return GameServer.error(404, "User does not exist.");
        return GameServer.ok(profileOf(c.player, p));
    }

    // ---- private messages ----

    private JsonObject message(GameServer.Player from, GameServer.Player to, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id", s.nextId++);
        m.addProperty("to_user_id", to.id);
        m.addProperty("from_user_id", from.id);
        m.addProperty("timestamp", GameServer.now());
        m.addProperty("message", text);
        m.addProperty("message_type", 1);
        m.addProperty("read", false);
        m.addProperty("opened", false);
        to.inbox.add(m);
        NoticeRoutes.add(s, to.username, NoticeRoutes.NEW_PRIVATE_MESSAGE, from.username + " sent you a message.",
                "popup_message", "New message from " + from.username + "!");
        return m;
    }

    private GameServer.Reply send(GameServer.Call c) {
        GameServer.Player o = byId(c.pathInt(1));
        String text = c.params.get("message");
        if (o == null) return GameServer.error(404, "User does not exist.");
        if (text == null || text.trim().isEmpty()) return GameServer.error(400, "Please enter a message.");
        return GameServer.response(message(c.player, o, text));
    }

    /** Messages between the two players, oldest first. */
    private List<JsonObject> between(GameServer.Player me, GameServer.Player o) {
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonObject m : me.inbox) {
            if (m.get("from_user_id").getAsInt() == o.id) all.add(m);
        }
        for (JsonObject m : o.inbox) {
            if (m.get("from_user_id").getAsInt() == me.id) all.add(m);
        }
        Collections.sort(all, Comparator.comparingInt(m -> m.get("id").getAsInt()));
        return all;
    }

    private static int unopened(GameServer.Player me, int fromId) {
        int n = 0;
        for (JsonObject m : me.inbox) {
            if ((fromId < 0 || m.get("from_user_id").getAsInt() == fromId) && !m.get("opened").getAsBoolean()) n++;
        }
        return n;
    }

    /** Messages newer than since_id; the received ones count as read from now on. */
    private GameServer.Reply conversation(GameServer.Call c) {
        GameServer.Player o = byId(c.pathInt(1));
        if (o == null) return GameServer.error(404, "User does not exist.");
        int since = c.intParam("since_id", 0);
        JsonArray list = new JsonArray();
        for (JsonObject m : between(c.player, o)) {
            if (m.get("id").getAsInt() <= since) continue;
            list.add(m);
            if (m.get("to_user_id").getAsInt() == c.player.id) {
                m.addProperty("read", true);
                m.addProperty("opened", true);
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("other_user_id", o.id);
        r.addProperty("unread_messages_count", unopened(c.player, o.id));
        r.addProperty("total_unread_message_count", unopened(c.player, -1));
        r.add("messages", list);
        return GameServer.response(r);
    }

    /** One preview per conversation partner, newest conversation first. */
    private GameServer.Reply inbox(GameServer.Call c) {
        Map<Integer, JsonObject> latest = new LinkedHashMap<Integer, JsonObject>();
        for (GameServer.Player o : s.byName.values()) {
            List<JsonObject> all = o == c.player ? null : between(c.player, o);
            if (all == null || all.isEmpty()) continue;
            JsonObject last = all.get(all.size() - 1);
            JsonObject preview = new JsonObject();
            preview.addProperty("avatar_id", o.avatarId);
            preview.addProperty("avatar_type", o.avatarType);
            preview.addProperty("unread_messages_count", unopened(c.player, o.id));
            preview.addProperty("username", o.username);
            preview.add("preview", last);
            latest.put(last.get("id").getAsInt(), preview);
        }
        List<Integer> order = new ArrayList<Integer>(latest.keySet());
        Collections.sort(order, Collections.reverseOrder());
        int offset = c.intParam("offset", 0);
        int limit = c.intParam("limit", 50);
        JsonArray previews = new JsonArray();
        for (int i = offset; i < order.size() && previews.size() < limit; i++) previews.add(latest.get(order.get(i)));
        JsonObject r = new JsonObject();
        r.add("previews", previews);
        r.addProperty("total_unread_message_count", unopened(c.player, -1));
        return GameServer.response(r);
    }

    /** The unread badge: every message received so far counts as seen; it stays unread until its conversation is opened. */
    private GameServer.Reply resetUnread(GameServer.Call c) {
        for (JsonObject m : c.player.inbox) {
            m.addProperty("read", true);
        }
        return s.unreadCount(c);
    }

    // ---- global chat ----

    private JsonObject chatMessage(GameServer.Player from, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("id", s.nextId++);
        m.addProperty("username", from.username);
        m.addProperty("username_rgb", Integer.toString(from.id % 2 == 0 ? 0xffcc00 : 0x66ccff));
        m.addProperty("user_id", from.id);
        m.addProperty("avatar_id", from.avatarId);
        m.addProperty("avatar_type", from.avatarType);
        m.addProperty("message", text);
        m.addProperty("timestamp", (float) GameServer.now());
        m.addProperty("type", 0);
        s.chat.add(m);
        return m;
    }

    private GameServer.Reply say(GameServer.Call c) {
        String text = c.params.get("message");
        if (text == null || text.trim().isEmpty()) return GameServer.error(400, "Please enter a message.");
        return GameServer.response(chatMessage(c.player, text));
    }
}
