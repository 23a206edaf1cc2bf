/*
 * Clears the client's locally stored game and account state in one call: tech tree version,
 * tutorial progress, notice read markers, private messages, the push registration token, unread
 * counts, cached best times, seen parts and city preferences. All steps share one try block, so if
 * one throws, the steps after it are skipped and the exception is only logged.
 */
package ata.stingray.core.services;

import android.content.Context;
import android.util.Log;

import ata.apekit.notification.NotificationUtils;
import ata.apekit.notification.gcm.PushNotificationManager;
import ata.apekit.services.PrivateMessageManager;
import ata.stingray.app.fragments.garage.GaragePerformanceDialogFragment;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.resources.PartsSeenHistory;
import ata.stingray.core.tutorial.TutorialManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ResetManager {

    public static final String TAG = ResetManager.class.getCanonicalName();

    protected Context context;
    protected StingrayTechTree techTree;
    protected TutorialManager tutorialManager;
    protected NoticeManager noticeManager;
    protected PushNotificationManager pushNotificationManager;
    protected PrivateMessageManager privateMessageManager;
    protected ConfigManager configManager;

    @Inject
    public ResetManager(Context context, StingrayTechTree techTree, TutorialManager tutorialManager,
                        NoticeManager noticeManager, PushNotificationManager pushNotificationManager,
                        PrivateMessageManager privateMessageManager, ConfigManager configManager) {
        this.context = context;
        this.techTree = techTree;
        this.tutorialManager = tutorialManager;
        this.noticeManager = noticeManager;
        this.pushNotificationManager = pushNotificationManager;
        this.privateMessageManager = privateMessageManager;
        this.configManager = configManager;
    }

    /**
     * Steps run in the order written, so a failure partway leaves the stores before it cleared and
     * the ones after it intact.
     */
    public void resetData() {
        try {
            techTree.resetVersion();
            tutorialManager.resetTutorialTasks();
            noticeManager.resetLastViewedIds();
            privateMessageManager.clearDatabase();
            pushNotificationManager.clearGcmRegistrationToken();
            NotificationUtils.clearAllUnreadCounts(context);
            GaragePerformanceDialogFragment.clearBestTimesCache(context);
            PartsSeenHistory.clear(context);
            resetCityPreferences();
        } catch (Exception e) {
            Log.w(TAG, "Error clearing out client data", e);
        }
    }

    private void resetCityPreferences() {
        // Called last in resetData, so it is skipped if any earlier step throws.
        configManager.clearPreferences("city_preferences");
    }
}
