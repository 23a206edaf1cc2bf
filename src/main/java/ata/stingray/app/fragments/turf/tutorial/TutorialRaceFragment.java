/*
 * Runs a race with guided tutorial steps. Each PrepareActionZoneEvent bumps the overall and
 * per-type action counters, then looks up a step for that count in showDriftTutorials or
 * showStraightTutorials. When a step exists, the NPC dialog prompts the player and the scene
 * pauses at the perfect entry or exit hint until the player presses or lifts. The touch handlers
 * check the same sparse arrays and the private ActionState to decide whether a touch goes to the
 * parent race logic or is consumed. Missed or late actions set failedCurrentAction, which is
 * reported through onFailedAction when the next zone starts.
 */
package ata.stingray.app.fragments.turf.tutorial;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ata.stingray.R;
import ata.stingray.app.fragments.turf.RaceFragment;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.events.client.BalanceBarSafeZoneEvent;
import ata.stingray.core.events.client.BalanceBarWarningZoneEvent;
import ata.stingray.core.events.client.PastExitActionZoneEvent;
import ata.stingray.core.events.client.PrepareActionZoneEvent;
import ata.stingray.core.events.client.RaceActionTutorialHint;
import ata.stingray.core.race.v2.TutorialCircleTouchView;
import ata.stingray.core.race.v2.TutorialDriftTouchView;
import ata.stingray.core.scenes.RaceScene;
import ata.stingray.widget.NPCView;

import butterknife.InjectView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import javax.inject.Inject;

public class TutorialRaceFragment extends RaceFragment {

  /**
   * Milliseconds for the NPC slide-in animation, passed to ObjectAnimator.setDuration.
   */
  public static final int NPC_TRANSITION_DURATION = 100;

  @InjectView(R.id.race_tutorial_npc)
  NPCView tutorialNpc;
  @InjectView(R.id.race_tutorial_dim_overlay)
  View dimOverlay;

  @InjectView(R.id.race_tutorial_drift_touch)
  TutorialDriftTouchView driftTouchView;
  @InjectView(R.id.race_tutorial_straight_touch)
  TutorialCircleTouchView straightTouchView;

  @Inject
  StingrayAssetManager stingrayAssetManager;

  /**
   * Prompt texts for one guided action, one per phase. The touch handlers show earlyLiftMessage
   * and completedMessage only when they are non-null.
   */
  protected abstract class TutorialStep {
    protected String prepMessage;
    protected String tapMessage;
    protected String liftMessage;

    protected String earlyLiftMessage;
    protected String completedMessage;
  }

  protected class StraightTutorial extends TutorialStep {
    public StraightTutorial() {
      prepMessage = getString(R.string.race_tutorial_straight_prep);
      tapMessage = getString(R.string.race_tutorial_straight_tap_now);
      liftMessage = getString(R.string.race_tutorial_straight_release_now);
      earlyLiftMessage = getString(R.string.race_tutorial_straight_keep_holding);
      completedMessage = getString(R.string.race_tutorial_straight_completed);
    }
  }

  protected class DriftTutorial extends TutorialStep {
    /**
     * Shown when the drift needle is in neither the safe zone nor the warning zone.
     */
    protected String needleMessage = getString(R.string.race_tutorial_drift_keep_needle_green);
    public DriftTutorial() {
      prepMessage = getString(R.string.race_tutorial_drift_prep);
      tapMessage = getString(R.string.race_tutorial_drift_tap_now);
      liftMessage = getString(R.string.race_tutorial_drift_release_now);
      earlyLiftMessage = getString(R.string.race_tutorial_drift_keep_holding);
      completedMessage = getString(R.string.race_tutorial_drift_completed);
    }
  }

  /**
   * Advanced only while currentTutorial is set. Prepare resets it to BEFORE_ENTRY, the entry
   * ZONE_START hint moves it to ALLOWABLE_ENTRY, entry PERFECT to IN_ACTION, exit ZONE_START to
   * ALLOWABLE_EXIT and exit PERFECT to EXITED.
   */
  private enum ActionState {
    BEFORE_ENTRY, ALLOWABLE_ENTRY, IN_ACTION, ALLOWABLE_EXIT, EXITED
  }

  /**
   * Lets showNpcDialog skip the slide-in for a dialog already on screen, makes hideNpcDialog a
   * no-op when hidden, and decides whether pauseScene dims.
   */
  private boolean isNpcDialogShowing = false;
  /**
   * Created with the fragment, so it posts to the looper of the thread that constructed it; used
   * only for the dialog auto-hide.
   */
  private Handler handler = new Handler();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_race_tutorial, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Cleared after super.onViewCreated, so these values are the ones left in place.
    showDriftTouchHint = false;
    showStraightTouchHint = false;
    tutorialNpc.setAssetManager(stingrayAssetManager);
    // The NPC starts hidden, and showNpcDialog makes it visible.
    tutorialNpc.setVisibility(View.INVISIBLE);
    dimOverlay.setVisibility(View.GONE);
  }

  public void onPause() {
    super.onPause();
    // Make sure any lingering delays don't appear.
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Keyed by the 1-based per-type count, because the counter is incremented before the lookup. For
   * example, key 1 in showDriftTutorials guides the first drift zone. Both start empty, so no
   * action is guided until entries are put in.
   */
  protected SparseArray<StraightTutorial> showStraightTutorials = new SparseArray();
  protected SparseArray<DriftTutorial> showDriftTutorials = new SparseArray();

  @Override protected void notifyLoaded() {
    // Enables tutorial mode on the scene before the parent announces the load.
    scene.enableTutorial(true);
    super.notifyLoaded();
  }

  //needed so tutorial can modify which step it is on next
  protected int actionCount = 0;
  /**
   * Incremented once per zone of each type in onPrepareActionZoneEvent; actionCount counts zones
   * of every type.
   */
  protected int straightActionCount = 0;
  protected int driftActionCount = 0;

  /**
   * Set by a missed or late entry or exit, by passing the exit zone, or by an unguided drift
   * entering the red zone. It is read and cleared at the next prepare event.
   */
  protected boolean failedCurrentAction;
  /**
   * Defaults to 0, so touches before the first zone consult the drift array with count 0.
   */
  protected short currentActionType;

  protected TutorialStep currentTutorial;

  /**
   * Receives the failed action's type, its per-type count and the overall count.
   */
  protected void onFailedAction(short actionType, int actionCount, int overallActionCount) {
    // default: do nothing, but a subfragment can override this.
  }

  @Override
  public void onPrepareActionZoneEvent(PrepareActionZoneEvent ev) {
    super.onPrepareActionZoneEvent(ev);
    // Checked before the counters move, so the counts describe the action just failed. For
    // example, if the second drift was the third zone overall, the call is onFailedAction(0, 2,
    // 3).
    if (failedCurrentAction == true) {
      // User failed an action and we are now entering a new action.
      // Action type 0 is a drift, 1 is a straight.
      int currentActionCount = 0;
      if (currentActionType == 1) {
        currentActionCount = straightActionCount;
      }  else if (currentActionType == 0) {
        currentActionCount =  driftActionCount;
      }
      onFailedAction(currentActionType, currentActionCount, actionCount);
    }

    hideNpcDialog();
    userStartedAction = false;
    userLiftedFingerEarly = false;
    userFinishedAction = false;

    actionCount++;
    failedCurrentAction = false;
    // Both needle flags start true, so updateDriftTutorial keeps the scene running until balance
    // events report otherwise.
    needleIsSafe = true;
    needleIsInWarning = true;
    actionState = ActionState.BEFORE_ENTRY;
    // Stays null unless a step is found, and the hint handlers ignore hints while it is null.
    currentTutorial = null;
    // Any type other than 0 or 1 leaves currentActionType and both per-type counters unchanged.
    if (ev.type == 0) {
      currentActionType = 0;
      driftActionCount++;
      DriftTutorial driftTutorial = showDriftTutorials.get(driftActionCount);
      if (driftTutorial != null) {
        currentTutorial = driftTutorial;
        showNpcDialog(getString(R.string.race_tutorial_title), driftTutorial.prepMessage, null, null);
      }
    }
    else if (ev.type == 1) {
      currentActionType = 1;
      straightActionCount++;
      StraightTutorial straightTutorial = showStraightTutorials.get(straightActionCount);
      if (straightTutorial != null) {
        currentTutorial = straightTutorial;
        showNpcDialog(getString(R.string.race_tutorial_title), straightTutorial.prepMessage, null, null);
      }
    }
  }

  @Override public void onPastExitActionZoneEvent(PastExitActionZoneEvent ev) {
    super.onPastExitActionZoneEvent(ev);
    failedCurrentAction = true;
  }

  @Override protected RaceScene.ActionFeedback startDrift() {
    RaceScene.ActionFeedback feedback = super.startDrift();

    // An entry that is missed or late only records the failure; the feedback still goes back to
    // the caller unchanged.
    if (feedback == RaceScene.ActionFeedback.MISSED_ENTRY || feedback == RaceScene.ActionFeedback.LATE_ENTRY) {
      failedCurrentAction = true;
    }
    return feedback;
  }

  @Override protected RaceScene.ActionFeedback startStraight() {
    RaceScene.ActionFeedback feedback = super.startStraight();

    if (feedback == RaceScene.ActionFeedback.MISSED_ENTRY || feedback == RaceScene.ActionFeedback.LATE_ENTRY) {
      failedCurrentAction = true;
    }
    return feedback;
  }

  @Override protected RaceScene.ActionFeedback finishDrift() {
    RaceScene.ActionFeedback feedback = super.finishDrift();

    if (feedback == RaceScene.ActionFeedback.MISSED_EXIT || feedback == RaceScene.ActionFeedback.LATE_EXIT) {
      failedCurrentAction = true;
    }

    // The scene is resumed and the dim overlay is cleared whether or not the exit failed.
    runScene();

    return feedback;
  }

  @Override protected RaceScene.ActionFeedback finishStraight() {
    RaceScene.ActionFeedback feedback = super.finishStraight();

    if (feedback == RaceScene.ActionFeedback.MISSED_EXIT || feedback == RaceScene.ActionFeedback.LATE_EXIT) {
      failedCurrentAction = true;
    }

    runScene();

    return feedback;
  }

  private ActionState actionState = ActionState.BEFORE_ENTRY;
  private boolean userStartedAction = false;
  private boolean userLiftedFingerEarly = false;
  private boolean userFinishedAction = false;
  private boolean needleIsSafe = true;
  private boolean needleIsInWarning = true;
  /**
   * A single instance is kept so that handler.removeCallbacks can cancel a pending auto-hide.
   */
  protected Runnable hideNpcDialogRunnable = new Runnable() {
    @Override
    public void run() {
      hideNpcDialog();
    }
  };

  /**
   * At the perfect entry point, if the player has not pressed, the race pauses with the tap prompt
   * and the matching touch view. onTouchDown later resumes it.
   */
  public void onRaceActionEntryHint(RaceActionTutorialHint.Entry ev) {
    if (currentTutorial != null) {
      if (ev.type == RaceActionTutorialHint.HintType.ZONE_START) {
        actionState = ActionState.ALLOWABLE_ENTRY;
      } else if (ev.type == RaceActionTutorialHint.HintType.PERFECT) {
        actionState = ActionState.IN_ACTION;
        if (!userStartedAction) {
          showNpcDialog(getString(R.string.race_tutorial_title), currentTutorial.tapMessage, null, null);
          pauseScene();
          if (currentActionType == 0) {
            driftTouchView.show();
          } else if (currentActionType == 1) {
            straightTouchView.show();
          }
        }
      }
    }
  }

  /**
   * At the perfect exit point, if the player has not lifted, the race pauses with the release
   * prompt. onTouchUp resumes it once the player lifts.
   */
  public void onRaceActionExitHint(RaceActionTutorialHint.Exit ev) {
    if (currentTutorial != null) {
      if (ev.type == RaceActionTutorialHint.HintType.ZONE_START) {
        actionState = ActionState.ALLOWABLE_EXIT;
      } else if (ev.type == RaceActionTutorialHint.HintType.PERFECT) {
        actionState = ActionState.EXITED;
        if (!userFinishedAction) {
          showNpcDialog(getString(R.string.race_tutorial_title), currentTutorial.liftMessage, null, null);
          pauseScene();
        }
      }
    }
  }

  /**
   * Acts only during a drift in the IN_ACTION state. Guided drifts update the needle state, and
   * unguided ones only watch for the red zone.
   */
  public void onBalanceBarSafeZoneEvent(BalanceBarSafeZoneEvent ev) {
    if (currentActionType == 0 && actionState == ActionState.IN_ACTION) {
      DriftTutorial driftTutorial = showDriftTutorials.get(driftActionCount);
      if (driftTutorial != null) {
        needleIsSafe = ev.inSafeZone;
        updateDriftTutorial(driftTutorial);
      } else if (ev.inSafeZone == false) {
        // Tutorial information is not provided so we just listen
        // so that we can fail user if a red zone occurs.
        failedCurrentAction = true;
      }
    }
  }

  public void onBalanceBarWarningZoneEvent(BalanceBarWarningZoneEvent ev) {
    if (currentActionType == 0 && actionState == ActionState.IN_ACTION) {
      DriftTutorial driftTutorial = showDriftTutorials.get(driftActionCount);
      if (driftTutorial != null) {
        needleIsInWarning = ev.inWarningZone;
        updateDriftTutorial(driftTutorial);
      }
    }
  }

  /**
   * Safe or warning zone keeps the scene running. Outside both zones, the needle hint is shown and
   * the scene runs at a 0.3 time scale. Nothing happens while the finger is lifted early, so the
   * pause from onTouchUp holds.
   */
  private void updateDriftTutorial(DriftTutorial driftTutorial) {
    if (!userLiftedFingerEarly) {
      if (needleIsSafe) {
        runScene();
      } else if (needleIsInWarning) {
        runScene();
      } else {
        showNpcDialog(getString(R.string.race_tutorial_title), driftTutorial.needleMessage, null, null);
        runScene(0.3f);
      }
    }
  }

  /**
   * For guided actions, presses before the entry zone are ignored and not passed on. A press after
   * an early lift clears that flag and counts as a correction.
   */
  @Override protected boolean onTouchDown(MotionEvent ev) {
    TutorialStep tutorialStep = null;
    if (currentActionType == 0) {
      tutorialStep = showDriftTutorials.get(driftActionCount);
    } else if (currentActionType == 1) {
      tutorialStep = showStraightTutorials.get(straightActionCount);
    }

    boolean userNeededCorrection = false;
    if (tutorialStep != null) {
      if (actionState == ActionState.BEFORE_ENTRY) {
        return false;
      }
      if (!userStartedAction) {
        userStartedAction = true;
        if (currentActionType == 0) {
          driftTouchView.touchDown();
        } else if (currentActionType == 1) {
          straightTouchView.touchDown();
        }
      } else {
        userNeededCorrection = true;
        userLiftedFingerEarly = false;
        if (currentActionType == 0) {
          driftTouchView.touchDown();
        } else if (currentActionType == 1) {
          straightTouchView.touchDown();
        }
      }

      hideNpcDialog();

      if (currentActionType == 0) {
        updateDriftTutorial((DriftTutorial)tutorialStep);
      } else {
        runScene();
      }
    }

    // The touch reaches the parent only if it is not a correction and either no zone has begun yet
    // or the scene is not paused. Otherwise it is consumed by returning true.
    return !userNeededCorrection && (actionCount <= 0 || !isPaused) ? super.onTouchDown(ev) : true;
  }

  @Override protected boolean onTouchMove(MotionEvent ev) {
    return super.onTouchMove(ev);
  }

  @Override protected boolean onTouchUp(MotionEvent ev) {
    TutorialStep tutorialStep = null;
    if (currentActionType == 0) {
      tutorialStep = showDriftTutorials.get(driftActionCount);
    } else if (currentActionType == 1) {
      tutorialStep = showStraightTutorials.get(straightActionCount);
    }

    boolean userNeedsCorrection = false;
    if (tutorialStep != null) {
      // Lifting during entry or the action itself counts as too early. The scene pauses with the
      // keep-holding prompt and the touch is consumed.
      if (actionState == ActionState.ALLOWABLE_ENTRY || actionState == ActionState.IN_ACTION) {
        if (tutorialStep.earlyLiftMessage != null) {
          showNpcDialog(getString(R.string.race_tutorial_title), tutorialStep.earlyLiftMessage, null, null);
          pauseScene();

          userNeedsCorrection = true;
          userLiftedFingerEarly = true;
          if (currentActionType == 0) {
            driftTouchView.touchUp();
          } else if (currentActionType == 1) {
            straightTouchView.touchUp();
          }
        }
      } else if (!userFinishedAction && (actionState == ActionState.ALLOWABLE_EXIT || actionState == ActionState.EXITED)) {
        userFinishedAction = true;
        if (tutorialStep.completedMessage != null) {
          showNpcDialog(getString(R.string.race_tutorial_title), tutorialStep.completedMessage, null, null);
        }
        if (currentActionType == 0) {
          driftTouchView.hide();
        } else if (currentActionType == 1) {
          straightTouchView.hide();
        }
        runScene();
      }
    }

    return !userNeedsCorrection ? super.onTouchUp(ev) : true;
  }

  protected void showNpcDialog(String title, String text, String button, final Runnable action) {
    // An autoHide of 0 keeps the dialog until something hides it.
    showNpcDialog(title, text, button, action, 0);
  }

  protected void showNpcDialog(String title, String text, String button, final Runnable action, long autoHide) {
    // Avatar image is left unknown.
    int avatarType = -1;
    int avatarId = -1;

    // text is dereferenced here, so it must not be null.
    boolean dialogChanged = !text.equals(tutorialNpc.getDialog());
    tutorialNpc.clearAnimation();
    ViewHelper.setAlpha(tutorialNpc, 1.0f);
    tutorialNpc.setVisibility(View.VISIBLE);
    tutorialNpc.setImage(avatarType, avatarId);
    tutorialNpc.setTitle(title);
    tutorialNpc.setDialog(text);
    tutorialNpc.setActionButtonLabel(button);
    if (action != null) {
      tutorialNpc.setCallback(new NPCView.Callback() {
        @Override
        public void onAction() {
          action.run();
        }
      });
    }

    // Slides in from above, from minus the view height to 0, only for new text or a hidden dialog,
    // so repeating the same prompt does not restart the animation.
    if (dialogChanged || !isNpcDialogShowing) {
      ObjectAnimator.ofFloat(tutorialNpc, "translationY", -tutorialNpc.getHeight(), 0).setDuration(NPC_TRANSITION_DURATION).start();
    }
    isNpcDialogShowing = true;

    // Any earlier pending auto-hide is cancelled first, so only the latest delay applies.
    handler.removeCallbacks(hideNpcDialogRunnable);
    if (autoHide > 0) {
      handler.postDelayed(hideNpcDialogRunnable, autoHide);
    }
  }

  /**
   * Hides the dialog at once with no animation; a pending auto-hide that fires later finds it
   * already hidden and does nothing.
   */
  protected void hideNpcDialog() {
    if (isNpcDialogShowing) {
      isNpcDialogShowing = false;
      tutorialNpc.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void pauseScene() {
    super.pauseScene();
    // Dims only when a dialog is up, which is why the hint and touch handlers show the dialog
    // before they call pauseScene.
    if (isNpcDialogShowing) {
      dimOverlay.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void runScene(float time_scale) {
    super.runScene(time_scale);
    // Every run at an explicit time scale, including the slowed 0.3 drift, removes the dim
    // overlay.
    dimOverlay.setVisibility(View.GONE);
  }


}
