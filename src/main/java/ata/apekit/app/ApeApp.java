/*
 * Builds the Dagger object graph from getModules, injects its own services, and tracks which
 * activities are visible to tell when the whole app goes to the background or comes back. Activity
 * lifecycle callbacks add an activity on resume and remove it on stop, under a lock on the
 * application. Going from empty to non-empty posts resume events on the Otto bus, and the reverse
 * posts suspend events. Both transitions also drive the Dolby session when that processing is
 * enabled.
 */
package ata.apekit.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import ata.apekit.events.AppResumedEvent;
import ata.apekit.events.AppSuspendedEvent;
import ata.apekit.events.media.ResumeAudioMixer;
import ata.apekit.events.media.SuspendAudioMixer;
import ata.apekit.media.AudioFocusManager;
import ata.apekit.media.DolbyAudioManager;
import ata.apekit.media.MediaManager;
import ata.apekit.services.LoginManager;
import ata.apekit.util.ApeLog;
import ata.apekit.util.Metadata;

import com.squareup.otto.Bus;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ApeApp extends Application implements Application.ActivityLifecycleCallbacks {
  public static final String TAG = ApeApp.class.getCanonicalName();

  // Intents
  public static final String INTENT_ACTION_GAME = "ata.apekit.action.GAME";
  public static final String INTENT_ACTION_TUTORIAL = "ata.apekit.action.TUTORIAL";
  public static final String INTENT_ACTION_STARTUP_NOTICE = "ata.apekit.action.STARTUP_NOTICE";
  public static final String INTENT_ACTION_AUTHENTICATOR = "ata.apekit.action.AUTHENTICATOR";

  /**
   * objectGraph returns null until onCreate has assigned this.
   */
  private ObjectGraph mApplicationGraph;

  /**
   * Activities resumed and not yet stopped, each named by class plus identity hash, so two
   * instances of one class count separately.
   */
  private final List<String> mActivityList = new ArrayList<String>();

  @Inject
  LoginManager loginManager;

  @Inject
  Bus bus;

  @Inject
  AudioFocusManager audioFocusManager;

  @Inject
  DolbyAudioManager dolbyAudioManager;

  @Inject
  MediaManager mediaManager;

  @Override
  public void onCreate() {
    super.onCreate();

    // The graph must exist before inject, and injection must finish before callbacks are
    // registered, because the callbacks use bus.
    mApplicationGraph = ObjectGraph.create(getModules().toArray());
    mApplicationGraph.inject(this);
    registerActivityLifecycleCallbacks(this);

    if(Metadata.USE_DOLBY_AUDIO_PROCESSING){
      dolbyAudioManager.setup();
    }
  }

  /**
   * A list of injectable service modules init in the application.
   */
  public List<Object> getModules() {
    // Subclasses can override this to add their own modules alongside ApeModule.
    List<Object> ret = new ArrayList<Object>();
    ret.add(new ApeModule(this));
    return ret;
  }

  /**
   * An object graph to use in the type-safe injection of services.
   */
  public ObjectGraph objectGraph() {
    return mApplicationGraph;
  }

  // ⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨
  // Application Lifecycle
  // ⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨⌨

  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    ApeLog.log(activity.getClass().getName() + " onCreate");
  }

  public void onActivityStarted(Activity activity) {
    ApeLog.log(activity.getClass().getName() + " onStart");
  }

  public void onActivityResumed(Activity activity) {
    ApeLog.log(activity.getClass().getName() + " onResume");

    synchronized (this) {
      // Checked before adding, so resume events fire only for the first visible activity. For
      // example, with an empty list, A resuming makes it [A] and posts; B resuming afterwards
      // posts nothing.
      boolean appWasSuspended = mActivityList.isEmpty();

      String activityName = activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity));
      // Without this check, a repeated resume of one instance would add a duplicate that a single
      // stop would not remove, leaving the app active forever.
      if (!mActivityList.contains(activityName))
        mActivityList.add(activityName);

      if (Metadata.DEBUG)
        Log.v(TAG, "Active activities: " + mActivityList.toString());

      if (appWasSuspended && !mActivityList.isEmpty()) {
        if (Metadata.DEBUG)
          Log.v(TAG, "App is resuming");

        bus.post(new AppResumedEvent());
        bus.post(new ResumeAudioMixer());

        if (Metadata.USE_DOLBY_AUDIO_PROCESSING) {
          dolbyAudioManager.restartSession();
        }
      }
    }
  }

  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  public void onActivityPaused(Activity activity) {
    ApeLog.log(activity.getClass().getName() + " onPause");
  }

  public void onActivityStopped(Activity activity) {
    ApeLog.log(activity.getClass().getName() + " onStop");

    synchronized (this) {
      // Android resumes the next activity before stopping the previous one, so moving between
      // activities never empties the list and posts no suspend.
      boolean appWasActive = !mActivityList.isEmpty();

      String activityName = activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity));
      mActivityList.remove(activityName);

      if (Metadata.DEBUG)
        Log.v(TAG, "Active activities: " + mActivityList.toString());

      if (appWasActive && mActivityList.isEmpty()) {
        if (Metadata.DEBUG)
          Log.v(TAG, "App is suspending");

        bus.post(new AppSuspendedEvent());
        bus.post(new SuspendAudioMixer());

        if (Metadata.USE_DOLBY_AUDIO_PROCESSING) {
          dolbyAudioManager.suspendSession();
        }
      }
    }
  }

  public void onActivityDestroyed(Activity activity) {
    ApeLog.log(activity.getClass().getName() + " onDestroy");
  }

  /**
   * True while at least one activity is between resume and stop.
   */
  public boolean isAppActive() {
    return !mActivityList.isEmpty();
  }

}
