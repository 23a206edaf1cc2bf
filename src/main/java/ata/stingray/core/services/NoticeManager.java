package ata.stingray.core.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.core.NoticesLastViewedIdEvent;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.clients.NoticeClient;
import ata.stingray.core.events.client.NoticesEvent;
import ata.stingray.core.events.client.NoticesUnreadCountEvent;
import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.client.transients.EnqueueTransientNotificationEvent;
import ata.stingray.core.events.server.GetNoticesEvent;
import ata.stingray.core.events.server.notice.SetNoticesLastViewedIdEvent;
import ata.stingray.core.notice.NoticeActionFactory;
import ata.stingray.core.resources.Notice;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

/**
 * Polls the server for notices, shows popups for new ones, and keeps an id-sorted news feed with
 * an unread count.
 */
@Singleton
public class NoticeManager {

    public static final String NOTICE_PREFERENCES = "tech_tree_prefs";
    public static final String PREFS_LAST_VIEWED_POPUP_ID = "last_viewed_popup_id";
    public static final String TAG = NoticeManager.class.getCanonicalName();
    private Map<Integer, NoticeConfig> config;
    /**
     * Re-posts itself every 5000 ms until stopPolling removes it from the handler.
     */
    private Runnable pollNotices = new Runnable() {
        @Override
        public void run() {
            // Only notices after lastReceivedId are requested, so each poll fetches just the newer
            // ones.
            noticeClient.getNotices(lastReceivedId, cbCreator.forEvent(GetNoticesEvent
                    .class));
            handler.postDelayed(pollNotices, 5000);
        }
    };
    protected Context context;
    protected NoticeClient noticeClient;
    protected CallbackCreator cbCreator;
    protected Bus bus;
    protected StingrayAssetManager assetManager;
    protected NoticeActionFactory noticeActionFactory;

    private TreeSet<Notice> notices;
    private int lastNewsFeedViewedId = 0;
    private int lastPopupViewedId = 0;
    private int lastReceivedId = 0;
    private int unreadCount = 0;
    private Handler handler;


    @Inject
    public NoticeManager(Context context, NoticeClient noticeClient, CallbackCreator cbCreator,
            Bus bus, StingrayAssetManager assetManager, NoticeActionFactory noticeActionFactory) {

        this.context = context;
        this.noticeClient = noticeClient;
        this.cbCreator = cbCreator;
        this.bus = bus;
        this.assetManager = assetManager;
        this.noticeActionFactory = noticeActionFactory;
        this.handler = new Handler();

        // Comparator to sort notices by ascending id.
        this.notices = new TreeSet<>(new Comparator<Notice>() {
            @Override
            public int compare(Notice notice, Notice notice2) {
                return (notice2.id > notice.id) ? -1 : (notice2.id < notice.id) ? 1 : 0;
            }
        });

        loadConfig();
        loadLastViewedPopupId();
    }

    public void resume() {
        this.bus.register(this);
    }

    public void startPolling() {
        handler.post(pollNotices);
    }

    public void stopPolling() {
        handler.removeCallbacks(pollNotices);
    }

    public void pause() {
        this.bus.unregister(this);
    }

    @Subscribe
    public void onNoticesEvent(GetNoticesEvent ev) {
        // An empty feed marks the first batch; its popups are checked against the stored popup id
        // so ones already shown before a restart do not reappear.
        boolean isInitial = notices.isEmpty();
        if (ev.notices != null && ev.notices.size() > 0) {
            for (Notice notice : ev.notices) {

                // Never null; unconfigured types get defaults with popups off.
                NoticeConfig config = getConfigForType(notice.type);

                String popupTitle = notice.data.get("popup_title");
                String popupMessage = notice.data.get("popup_message");

                // Handle popup notification
                if (config.showPopup && popupMessage != null && ((!isInitial && notice.id > lastReceivedId) || (isInitial && notice.id > lastPopupViewedId))) {
                    // display transient message
                    final Object busEvent = noticeActionFactory.forNotice(notice);
                    // With an action, tapping the popup posts the action's event; without one,
                    // only the message is shown.
                    if (busEvent != null) {
                        Runnable actionRunnable = new Runnable() {
                            @Override
                            public void run() {
                                bus.post(busEvent);
                            }
                        };

                        EnqueueTransientNotificationEvent transientEvent = new EnqueueTransientNotificationEvent(new
                            DisplayTransientNotification(R.drawable.news_alert_icon,
                                        popupMessage,
                                        null, actionRunnable));
                        bus.post(transientEvent);
                    } else {
                        EnqueueTransientNotificationEvent transientEvent = new EnqueueTransientNotificationEvent(new
                            DisplayTransientNotification(R.drawable.news_alert_icon,
                                        popupMessage));
                        bus.post(transientEvent);
                    }
                    // Stored so popups already shown are skipped on the next first batch.
                    updateLastViewedPopupId(notice.id);
                }

                // Handle news feed notification
                if(config.showNewsFeed) {
                    notices.add(notice);
                    if (notice.id > lastNewsFeedViewedId) unreadCount++;
                }
            }

            // The last notice's id becomes the polling cursor, so the batch is expected in
            // ascending id order.
            lastReceivedId = ev.notices.get(ev.notices.size() - 1).id;
            bus.post(produceNoticesEvent());
            bus.post(produceNoticesUnreadCountEvent());
        }
    }

    /**
     * Does nothing when no notice is newer than the last viewed id; otherwise informs the server
     * and zeroes the count locally.
     */
    public void markAllRead() {
        if (lastReceivedId > lastNewsFeedViewedId) {
            noticeClient.setLastViewedId(lastReceivedId, cbCreator.forEvent
                    (SetNoticesLastViewedIdEvent.class));
            lastNewsFeedViewedId = lastReceivedId;
            unreadCount = 0;
            bus.post(produceNoticesUnreadCountEvent());
        }
    }

    @Subscribe
    public void onNoticesLastViewedIdEvent(NoticesLastViewedIdEvent ev) {
        // The viewed id only moves forward; the unread count is then recounted from the feed.
        if (ev.lastViewedId > lastNewsFeedViewedId) {
            lastNewsFeedViewedId = ev.lastViewedId;
            unreadCount = 0;
            for (Notice notice : notices) {
                if (notice.id > lastNewsFeedViewedId) unreadCount = unreadCount + 1;
            }
            bus.post(produceNoticesUnreadCountEvent());
        }
        if(lastPopupViewedId == 0 && ev.lastViewedId > 0) {
            // If lastPopupViewedId hasn't been set at all yet, force the popup id to be whatever
            // the server returns the last viewed news feed id as. This way, you won't get inundated
            // by popups if you didn't have local storage before but have any number of unread
            // notices.
            updateLastViewedPopupId(ev.lastViewedId);
        }
    }

    public int getLastNewsFeedViewedId() {
        return lastNewsFeedViewedId;
    }


    private void loadLastViewedPopupId() {
        SharedPreferences prefs = context.getSharedPreferences(NOTICE_PREFERENCES, Context
                .MODE_PRIVATE);
        lastPopupViewedId = prefs.getInt(PREFS_LAST_VIEWED_POPUP_ID, 0);
    }

    private void updateLastViewedPopupId(int newLastViewedPopupId) {
        lastPopupViewedId = newLastViewedPopupId;
        SharedPreferences prefs = context.getSharedPreferences(NOTICE_PREFERENCES, Context
                .MODE_PRIVATE);
        prefs.edit().putInt(PREFS_LAST_VIEWED_POPUP_ID, lastPopupViewedId).commit();
    }

    /**
     * Clears only the stored preferences; in-memory ids keep their values until loaded again.
     */
    public void resetLastViewedIds() {
        SharedPreferences prefs = context.getSharedPreferences(NOTICE_PREFERENCES, Context
                .MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    /**
     * Otto calls producers when a subscriber registers, giving it the current count immediately.
     */
    @Produce
    public NoticesUnreadCountEvent produceNoticesUnreadCountEvent() {
        return new NoticesUnreadCountEvent(unreadCount);
    }

    @Produce
    public NoticesEvent produceNoticesEvent() {
        return new NoticesEvent(getNotices());
    }

    public List<Notice> getNotices() {
        return new ArrayList<Notice>(notices);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * If the asset is missing, config stays null and every notice type falls back to default
     * settings.
     */
    private void loadConfig() {
        try {
            Config configWrapper = (Config) assetManager.getJsonObject("notice_config.json", Config
                    .class);
            config = configWrapper.config;
        }
        catch (AssetNotFoundException e) {
            Log.wtf(TAG, "Could not load notice configuration", e);
        }
    }

    @NotNull
    public NoticeConfig getConfigForType(int noticeType) {
        return config != null && config.get(noticeType) != null ? config.get(noticeType) :
                new NoticeConfig();
    }

    public static class Config {
        Map<Integer, NoticeConfig> config;
    }


    /**
     * Defaults: shown in the news feed, no popup, avatar ids -1, empty label and icon.
     */
    public static class NoticeConfig {
        //default values

        public boolean showNewsFeed = true;
        public boolean showPopup = false;
        public int popupNpcAvatarType = -1;
        public int popupNpcAvatarId = -1;
        public String actionButtonLabel = "";
        public String icon = "";

    }
}
