package ata.apekit.services;

import android.os.Handler;

import ata.apekit.clients.ApeClient;
import ata.apekit.events.DeleteWallPostEvent;
import ata.apekit.events.NewWallPostsEvent;
import ata.apekit.events.SelfWallEvent;
import ata.apekit.events.SetWallLastViewedPostEvent;
import ata.apekit.events.WallLastViewedPostEvent;
import ata.apekit.events.WallPostsEvent;
import ata.apekit.resources.WallPost;
import ata.apekit.util.CallbackCreator;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Loads the user's own wall once, then polls for newer posts and keeps count of the unread ones.
 */
public class WallPostManager {

    private static final int POST_PULL_DELAY = 5000;
    private ApeClient apeClient;
    private Bus bus;
    private CallbackCreator cbCreator;
    private int latestNewPostId;

    private List<WallPost> wallPosts = new ArrayList<>();

    private Handler handler = new Handler();

    private int lastViewedId;

    private int numUnreadPosts;

    private boolean initialLoad;

    @Inject
    public WallPostManager(Bus bus, ApeClient apeClient, CallbackCreator cbCreator) {
        this.bus = bus;
        this.bus.register(this);
        this.apeClient = apeClient;
        this.cbCreator = cbCreator;
    }

    /**
     * Does not reschedule itself; onNewWallPosts posts it again after each reply without an error.
     */
    private Runnable poll = new Runnable() {
        @Override
        public void run() {
            apeClient.getOwnWallPosts(latestNewPostId, cbCreator.forEvent(NewWallPostsEvent.class));
        }
    };

    /**
     * Gets the last-viewed id first, then the full load, then starts polling; each step is
     * triggered by the previous reply.
     */
    public void startPolling() {
        initialLoad = true;
        numUnreadPosts = 0;
        wallPosts.clear();
        apeClient.getWallLastViewedPostId(cbCreator.forEvent(WallLastViewedPostEvent.class));
    }

    @Subscribe
    public void onWallLastViewedPostEvent(WallLastViewedPostEvent ev) {
        // Ignored unless a load started by startPolling is still in progress.
        if (initialLoad) {
            lastViewedId = ev.response;
            apeClient.getOwnWallPosts(cbCreator.forEvent(WallPostsEvent.class));
        }
    }

    @Subscribe
    public void onWallPostsEvent(WallPostsEvent ev) {
        if (initialLoad && ev.error == null) {
            if (ev.response.size() > 0) {
                wallPosts.addAll(ev.response);
                // Posts arrive newest first, so the first id is the newest one.
                latestNewPostId = ev.response.get(0).id;

                // Counts the posts before the last viewed one. Example: ids 9, 8, 7 with last
                // viewed 8 gives one unread; if 8 is absent, all three count.
                for (WallPost post : ev.response) {
                    if (post.id != lastViewedId) {
                        numUnreadPosts++;
                    } else {
                        break;
                    }
                }
            }
            initialLoad = false;
            // Polling starts only after the initial load, even when that load is empty.
            handler.post(poll);
        }
    }

    @Subscribe
    public void onNewWallPosts(NewWallPostsEvent ev) {
        if (ev.error == null) {
            if (ev.response.size() > 0) {
                latestNewPostId = ev.response.get(0).id;
                numUnreadPosts += ev.response.size();
                // Inserts from the end so the batch sits newest first at the head of the list.
                for (int i = ev.response.size() - 1; i >= 0; i--) {
                    wallPosts.add(0, ev.response.get(i));
                }

                bus.post(new SelfWallEvent(wallPosts, numUnreadPosts));
            }
            // On error nothing is rescheduled, so polling stops until requestImmediateUpdate posts
            // the runnable again.
            handler.postDelayed(poll, POST_PULL_DELAY);
        }
    }

    public void stopPolling() {
        handler.removeCallbacks(poll);
    }

    public void requestImmediateUpdate() {
        // Removes the pending delayed run first so the immediate post does not start a second
        // chain.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    public void deletePost(int postId) {
        for (WallPost post : wallPosts) {
            if (post.id == postId) {
                // Breaks right after removal, because continuing the loop after remove would throw
                // ConcurrentModificationException.
                wallPosts.remove(post);
                break;
            }
        }
        apeClient.deleteOwnWallPost(postId, cbCreator.forEvent(DeleteWallPostEvent.class));
    }

    public void setLastViewedId(int lastViewedId, int numNewPostsViewed) {
        this.lastViewedId = lastViewedId;
        // The caller says how many new posts were seen; the count is not clamped at zero.
        numUnreadPosts -= numNewPostsViewed;
        apeClient.postWallLastViewedPostId(lastViewedId, cbCreator.forEvent(SetWallLastViewedPostEvent.class));
    }

    @Subscribe
    public void onDeleteWallPostEvent(DeleteWallPostEvent ev) {
        bus.post(new SelfWallEvent(wallPosts, numUnreadPosts));
    }

    @Produce
    public SelfWallEvent produceSelfWallPostsEvent() {
        return new SelfWallEvent(wallPosts, numUnreadPosts);
    }
}
