/*
 * Keeps a bounded, de-duplicated list of global chat messages. Messages arrive through repeated
 * polling and through single message packets delivered on the Otto bus. Polling sends the last
 * seen message id as a cursor. Replies come back as PublicChatPackets, which addGlobalMessages
 * merges. Each merge or single message is then announced as a GlobalChatEvent. The Handler, and so
 * the polling, runs on the thread that built the manager, because Handler() binds to that thread's
 * Looper.
 */
package ata.apekit.services;

import android.os.Handler;

import ata.apekit.clients.PublicChatClient;
import ata.apekit.events.GlobalChatEvent;
import ata.apekit.resources.GlobalMessage;
import ata.apekit.resources.GlobalMessagePacket;
import ata.apekit.resources.PublicChatPacket;
import ata.apekit.util.CallbackCreator;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class PublicChatManager {
    private PublicChatClient publicChatClient;
    private CallbackCreator cbCreator;
    private Bus bus;

    /**
     * Once the list grows past 100, the oldest entries are dropped from its head.
     */
    private final int globalMessagesMaxSize = 100;
    private LinkedList<GlobalMessage> globalMessages;
    /**
     * Mirrors globalMessages for fast duplicate checks, so it relies on GlobalMessage equals and
     * hashCode.
     */
    private Set<GlobalMessage> globalMessageSet;
    private int lastGlobalMessageId = 0;
    private int lastGroupMessageId = 0;
    private Handler handler;

    private int sizeLimit;

    @Inject
    public PublicChatManager(PublicChatClient publicChatClient, CallbackCreator cbCreator, Bus bus) {
        this.publicChatClient = publicChatClient;
        this.cbCreator = cbCreator;
        this.bus = bus;

        globalMessages = new LinkedList<GlobalMessage>();
        globalMessageSet = new HashSet<GlobalMessage>();
        handler = new Handler();

        // Registration makes the @Subscribe and @Produce methods live.
        this.bus.register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        bus.unregister(this);
        super.finalize();
    }

    private Runnable pollChat = new Runnable() {
        @Override
        public void run() {
            // Update our chat windows
            publicChatClient.getPublicChat(lastGlobalMessageId, lastGroupMessageId,
                    cbCreator.forEvent(PublicChatPacket.class));
            // Reschedules itself, so a request is sent every 5 seconds until stopPolling.
            handler.postDelayed(pollChat, 5000L);
        }
    };

    public void startPolling() {
        // The first request is sent immediately, not after a delay.
        handler.post(pollChat);
    }

    /**
     * Removes only pending runs, so a request already sent still arrives and is handled.
     */
    public void stopPolling() {
        handler.removeCallbacks(pollChat);
    }

    public void addGlobalMessages(LinkedList<GlobalMessage> messages) {
        // An empty batch changes nothing and posts no event.
        if (messages.size() != 0) {
            List<GlobalMessage> additions = new LinkedList<GlobalMessage>();

            for (GlobalMessage message : messages) {
                // Skips messages already stored, so the posted event can be empty if every message
                // was a duplicate.
                if (!globalMessageSet.contains(message)) {
                    globalMessages.add(message);
                    globalMessageSet.add(message);
                    additions.add(message);
                }
            }

            // Trims from the oldest end, e.g. 95 stored plus 10 new gives 105, so 5 are removed.
            while (globalMessages.size() > globalMessagesMaxSize) {
                GlobalMessage removed = globalMessages.remove();
                globalMessageSet.remove(removed);
            }

            if (messages.size() > 0) {
                // The cursor comes from the last incoming message, even a duplicate, and the next
                // poll uses it.
                GlobalMessage firstMessage = messages.getLast();
                lastGlobalMessageId = firstMessage.id;
            }

            bus.post(new GlobalChatEvent(additions));
        }
    }

    public List<GlobalMessage> getGlobalMessages() {
        return globalMessages;
    }

    /**
     * Otto calls this when a GlobalChatEvent subscriber registers, handing it the full current
     * list.
     */
    @Produce
    public GlobalChatEvent produceGlobalChatEvent() {
        return new GlobalChatEvent(globalMessages);
    }

    @Subscribe
    public void onPublicChatReceived(PublicChatPacket publicChatPacket) {
        // Errored packets and replies without a global message list are ignored.
        if (publicChatPacket.error == null && publicChatPacket.response.globalMessages != null) {
            addGlobalMessages(publicChatPacket.response.globalMessages);
        }
    }

    @Subscribe
    public void onGlobalMessagePacketReceived(GlobalMessagePacket globalMessagePacket) {
        // Adds the message without trimming and posts an event holding only that message.
        if (globalMessagePacket.error == null) {
            this.globalMessages.add(globalMessagePacket.response);
            this.globalMessageSet.add(globalMessagePacket.response);

            // Assumes the packet carries a message that hasn't been received before
            LinkedList<GlobalMessage> messages = new LinkedList<>();
            messages.add(globalMessagePacket.response);
            bus.post(new GlobalChatEvent(messages));
        }
    }
}
