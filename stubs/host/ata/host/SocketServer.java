// Stand-in for the game's websocket server (not the real one): Java-WebSocket's server on loopback, a plain topic hub.
package ata.host;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Speaks the frames of ata.apekit.persistent: a request {"id","uri","method","query"} gets a reply
 * {"type":1,"payload":{"id","status_code","response"}}. SUBSCRIBE/UNSUBSCRIBE add or drop the
 * connection on the topic named by uri (reply: true); POST hands the query to every subscriber of
 * that topic as a push {"type":0,"payload":{uri: query}} and replies with how many got it. An
 * unknown method gets status 400.
 */
public class SocketServer extends WebSocketServer {
    /** The port of the manifest's ata.apekit.WebsocketUrl. */
    public static final int PORT = 18024;

    private final Map<String, Set<WebSocket>> topics = new HashMap<String, Set<WebSocket>>();
    private final List<String> log = new ArrayList<String>();

    public SocketServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        setReuseAddr(true);
    }

    public synchronized List<String> log() {
        return new ArrayList<String>(log);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (this) {
            log.add("open " + handshake.getResourceDescriptor());
        }
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        synchronized (this) {
            log.add("ping");
        }
        super.onWebsocketPing(conn, f);
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (Set<WebSocket> subscribers : topics.values()) subscribers.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject request = new JSONObject(message);
            String method = request.getString("method");
            String uri = request.getString("uri");
            JSONObject query = request.optJSONObject("query");
            synchronized (this) {
                log.add(method + " " + uri);
            }
            JSONObject payload = new JSONObject().put("id", request.getInt("id"));
            Set<WebSocket> subscribers;
            synchronized (this) {
                subscribers = topics.get(uri);
                if (subscribers == null) {
                    subscribers = new HashSet<WebSocket>();
                    topics.put(uri, subscribers);
                }
                subscribers = "POST".equals(method) ? new HashSet<WebSocket>(subscribers) : subscribers;
                if ("SUBSCRIBE".equals(method)) subscribers.add(conn);
                if ("UNSUBSCRIBE".equals(method)) subscribers.remove(conn);
            }
            if ("SUBSCRIBE".equals(method) || "UNSUBSCRIBE".equals(method)) {
                payload.put("status_code", 200).put("response", true);
            } else if ("POST".equals(method)) {
                String push = new JSONObject().put("type", 0)
                        .put("payload", new JSONObject().put(uri, query == null ? new JSONObject() : query)).toString();
                for (WebSocket s : subscribers) s.send(push);
                payload.put("status_code", 200).put("response", new JSONObject().put("delivered", subscribers.size()));
            } else {
                payload.put("status_code", 400).put("response", "Unknown method " + method);
            }
            conn.send(new JSONObject().put("type", 1).put("payload", payload).toString());
        } catch (JSONException e) {
            conn.close(1003, "Bad frame: " + e.getMessage());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[socket] " + ex);
    }

    @Override
    public void onStart() {
    }
}
