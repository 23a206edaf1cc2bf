package ata.apekit.services;

import android.os.Handler;
import android.util.Log;

import ata.apekit.clients.PrivateMessageClient;
import ata.apekit.database.PrivateMessageSQLiteDAO;
import ata.apekit.events.UnreadPrivateMessagesEvent;
import ata.apekit.resources.privatemessage.PrivateMessagePacket;
import ata.apekit.resources.privatemessage.PrivateMessageUnreadCountPacket;
import ata.apekit.resources.privatemessage.PrivateMessagesHistory;
import ata.apekit.resources.privatemessage.PrivateMessagesPacket;
import ata.apekit.util.CallbackCreator;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Polls the unread count from the server, keeps messages in a local database and posts the results
 * on the bus.
 */
public class PrivateMessageManager {
    private static final String TAG = PrivateMessageManager.class.getCanonicalName();

    /**
     * Milliseconds between unread-count polls.
     */
    private static final int CHAT_PULL_DELAY = 5000;

    private PrivateMessageClient privateMessageClient;
    private PrivateMessageSQLiteDAO dbao;
    private CallbackCreator cbCreator;
    private Bus bus;
    private Handler handler;
    private int unreadMessageCount = 0;

    @Inject
    public PrivateMessageManager(PrivateMessageClient privateMessageClient, PrivateMessageSQLiteDAO dbao, CallbackCreator cbCreator, Bus bus) {
        this.privateMessageClient = privateMessageClient;
        this.cbCreator = cbCreator;
        this.dbao = dbao;
        this.bus = bus;
        // A Handler created this way binds to the constructing thread's looper, so polling runs on
        // that thread.
        this.handler = new Handler();

        // Registered at construction and unregistered only in finalize.
        this.bus.register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        bus.unregister(this);
        super.finalize();
    }

    private Runnable pollMessages = new Runnable() {
        @Override
        public void run() {
            privateMessageClient.getUnreadCount(cbCreator.forEvent(PrivateMessageUnreadCountPacket.class));
            // Reschedules itself, so a single post keeps polling every five seconds until
            // stopPolling removes it.
            handler.postDelayed(pollMessages, CHAT_PULL_DELAY);
        }
    };

    public void startPolling() {
        // Every call starts another self-rescheduling chain; removeCallbacks in stopPolling clears
        // all pending ones.
        handler.post(pollMessages);
    }

    public void stopPolling() {
        handler.removeCallbacks(pollMessages);
    }

    public void openDatabase() {
        try {
            dbao.open();
        } catch (SQLException ex) {
            // A failed open is logged and not rethrown.
            Log.e(TAG, ex.getMessage());
        }
    }

    public void closeDatabase() {
        dbao.close();
    }

    public void clearDatabase() {
        dbao.clear();
        Log.w(TAG, "Messages Database Cleared");
    }

    private void setUnreadCount(int unreadCount) {
        // Posts only on a change, so repeated polls that return the same count post nothing.
        if (unreadCount != this.unreadMessageCount) {
            this.unreadMessageCount = unreadCount;
            bus.post(new UnreadPrivateMessagesEvent(unreadCount));
        }
    }

    public boolean hasMessageHistory(int userId, int earliestKnownMessageId) {
        // Local history exists if the database holds messages older than the earliest known one,
        // or any messages at all when none is known yet.
        int lowestMessageId = dbao.getLowestMessageId(userId);

        // Example: lowest stored id 40 with earliest known 55 gives true, earliest known 40 gives
        // false, and no stored messages (lowest 0) always gives false.
        return lowestMessageId > 0 && (earliestKnownMessageId > lowestMessageId || earliestKnownMessageId <= 0);

    }

    public void getMessageHistory(int userId, int lastKnownMessageId, int numMessages) {
        PrivateMessagesHistory msgs = dbao.getPrivateMessages(userId, lastKnownMessageId, numMessages);
        bus.post(msgs);
    }

    /**
     * Initial history
     *
     * @param userId
     * @param numMessages
     * @return the id of the lastKnowMessage
     */
    public int getMessageHistory(int userId, int numMessages) {
        int lastKnownMessageId = dbao.getHighestMessageId(userId);
        // Example: with a highest stored id of 120, the bound passed on is 121; the method still
        // returns 120.
        getMessageHistory(userId, lastKnownMessageId + 1, numMessages);
        return lastKnownMessageId;
    }

    public void getNewMessages(int userId, int lastKnownMessageId) {
        privateMessageClient.getPrivateMessage(userId, lastKnownMessageId, cbCreator.forEvent(PrivateMessagesPacket.class));
    }

    /**
     * Latest messages
     *
     * @param userId
     * @return the id of the lastKnowMessage for the user
     */
    public int getNewMessages(int userId) {
        int lastKnownMessageId = dbao.getHighestMessageId(userId);
        // Fetches from the server starting at the newest stored id; the reply arrives as a
        // PrivateMessagesPacket.
        getNewMessages(userId, lastKnownMessageId);
        return lastKnownMessageId;
    }

    /**
     * Forwards newly fetched messages and stores them in the database.
     *
     * @param messagesPacket : the fetched messages
     */
    @Subscribe
    public void onNewMessagesReceived(PrivateMessagesPacket messagesPacket) {
        if (messagesPacket.error == null && messagesPacket.response != null) {
            // Posted to subscribers before the database write, so listeners get the messages even
            // if the write then throws.
            bus.post(messagesPacket.response);
            dbao.writePrivateMessages(messagesPacket.response);
        }
    }

    /**
     * Forwards a single received message and stores it in the database.
     *
     * @param messagePacket : the received message
     */
    @Subscribe
    public void onNewMessageReceived(PrivateMessagePacket messagePacket) {
        if (messagePacket.error == null && messagePacket.response != null) {
            bus.post(messagePacket.response);
            // Stored under the recipient's id.
            dbao.writePrivateMessage(messagePacket.response.toUserId, messagePacket.response);
        }
    }

    @Produce
    public UnreadPrivateMessagesEvent produceUnreadMessagesEvent() {
        // Otto calls this when a subscriber registers, giving it the current count.
        return new UnreadPrivateMessagesEvent(unreadMessageCount);
    }

    @Subscribe
    public void onUnreadCountReceived(PrivateMessageUnreadCountPacket packet) {
        // On error the last good count is kept and no event is posted.
        if (packet.error == null) {
            setUnreadCount(packet.response);
        }
    }
}
