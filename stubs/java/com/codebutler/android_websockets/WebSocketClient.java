// Replacement for codebutler's android_websockets WebSocketClient: hands on to org.java-websocket's client.
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final org.java_websocket.client.WebSocketClient mClient;

    public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
        Map<String, String> headers = new HashMap<String, String>();
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                // Duplicate header names collapse in this map, so only the last value is sent,
                // while the codebutler client writes every pair as its own header line.
                headers.put(header.getName(), header.getValue());
            }
        }
        mClient = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                listener.onError(error);
            }
        };
    }

    public void connect() {
        mClient.connect();
    }

    public void send(String message) {
        mClient.send(message);
    }

    public void ping(String message) {
        PingFrame frame = new PingFrame();
        frame.setPayload(ByteBuffer.wrap(message.getBytes()));
        mClient.sendFrame(frame);
    }

    public void disconnect() {
        mClient.close();
    }
}
