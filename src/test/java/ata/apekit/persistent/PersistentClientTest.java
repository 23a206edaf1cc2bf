/*
 * Runs PersistentClient, built from the manifest's websocket URL, against a local SocketServer. It
 * checks replies to requests, failure before connecting, pushes delivered to MessageDispatcher
 * listeners, backslashes kept unchanged and keep-alive pings. Every callback and listener appends
 * a tagged string to one list. runUntil waits on that list or on the server log while letting the
 * main looper run.
 */
package ata.apekit.persistent;

import android.os.Bundle;
import android.os.Looper;

import ata.apekit.util.Metadata;
import ata.host.SocketServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The framework's websocket client against the websocket stand-in at the manifest's ata.apekit.WebsocketUrl. */
@RunWith(RobolectricTestRunner.class)
public class PersistentClientTest {
    private SocketServer server;
    private PersistentClient client;

    @After
    public void tearDown() throws Exception {
        // The client is disconnected before the server stops.
        if (client != null) client.disconnect();
        if (server != null) server.stop(1000);
    }

    /**
     * Polls every 10 ms for up to 15 seconds, each round also advancing the main looper by 10 ms
     * so work posted there runs; returns the condition's final value, so false on timeout.
     */
    private static boolean runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return condition.getAsBoolean();
    }

    @Test
    public void aRequestGetsItsReplyAndAPushReachesTheListener() throws Exception {
        server = new SocketServer();
        server.start();
        MessageDispatcher dispatcher = new MessageDispatcher();
        // As ApeModule provides it.
        client = new PersistentClient(new Metadata(RuntimeEnvironment.getApplication()).getString(Metadata.WEBSOCKET_URL),
                new Bundle(), dispatcher);
        final List<String> heard = new ArrayList<String>();
        // Listeners are keyed by channel, the same "chat/3" string the requests below name.
        dispatcher.addListner("chat/3", message -> heard.add("push " + message.optString("text")));
        Callback callback = new Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                heard.add("reply " + response);
            }

            @Override
            public void onFailure(JSONObject response) {
                heard.add("failure " + response);
            }
        };
        // A request made before connecting fails instead of being lost.
        client.subscribe("chat/3", new JSONObject(), callback);
        assertTrue(runUntil(() -> heard.size() == 1));
        // Removing the failure empties the list again, so the next wait on size 1 sees only the
        // reply.
        assertEquals("failure {}", heard.remove(0));
        client.connect();
        // Subscribing again only after the server logs the open makes the second request go over a
        // live socket.
        assertTrue(runUntil(() -> server.log().contains("open /socket")));
        client.subscribe("chat/3", new JSONObject(), callback);
        assertTrue(runUntil(() -> heard.size() == 1));
        // {"boolean":true} is what the server answers a successful subscribe with.
        assertEquals("reply {\"boolean\":true}", heard.get(0));

        // A backslash in the message arrives unchanged.
        client.post("chat/3", new JSONObject().put("text", "hello C:\\new"), callback);
        // Three entries means the subscribe reply plus this post's push and reply, which may
        // arrive in either order, hence contains checks rather than index checks.
        assertTrue(runUntil(() -> heard.size() == 3));
        assertTrue(heard.toString(), heard.contains("push hello C:\\new"));
        assertTrue(heard.toString(), heard.contains("reply {\"delivered\":1}"));

        // Once the keep-alive interval passes, the server gets a ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PersistentClient.KeepAlivePingRate));
        assertTrue(runUntil(() -> server.log().contains("ping")));
    }
}
