/*
 * Runs the first turf's tutorial race on top of TutorialRaceFragment. At creation it registers
 * straight tutorials for the first three straights. From startRace until the first action zone
 * begins, it intercepts touches and pauses the race with an explanatory dialog. It also shows a
 * dialog when the second straight is passed unaided, and it swaps out the third straight's
 * tutorial after the second failed action. Every bus event is redeclared and forwarded to the base
 * class; only the entry hint adds work of its own.
 */
package ata.stingray.app.fragments.turf.tutorial;

import android.os.Bundle;
import android.view.MotionEvent;

import ata.stingray.R;
import ata.stingray.core.events.client.ActionsEvent;
import ata.stingray.core.events.client.BalanceBarSafeZoneEvent;
import ata.stingray.core.events.client.BalanceBarWarningZoneEvent;
import ata.stingray.core.events.client.BeginRaceEvent;
import ata.stingray.core.events.client.PastExitActionZoneEvent;
import ata.stingray.core.events.client.PrepareActionZoneEvent;
import ata.stingray.core.events.client.PrepareExitActionZoneEvent;
import ata.stingray.core.events.client.RaceActionTutorialHint;
import ata.stingray.core.events.client.TurfsEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.server.turf.RaceResultEvent;
import ata.stingray.core.race.v2.PlayerFinishedRaceEvent;
import ata.stingray.core.race.v2.RaceFinishedEvent;
import ata.stingray.core.race.v2.Replay;
import ata.stingray.core.resources.Car;
import ata.stingray.core.scenes.RaceScene;

import com.squareup.otto.Subscribe;

public class Turf1TutorialRaceFragment extends TutorialRaceFragment {

  public static final String TAG = Turf1TutorialRaceFragment.class.getCanonicalName();
  public static final String NPC_IMAGE_NAME = "";

  /**
   * True from startRace until the first ZONE_START entry hint. While it is true, onTouchDown
   * swallows every touch. It starts false, so touches before the race starts go to the base class.
   */
  private boolean beforeFirstAction = false;

  /**
   * Arguments travel in a Bundle instead of constructor parameters so that Android can recreate
   * the fragment with its no-argument constructor and still read the same values.
   */
  public static Turf1TutorialRaceFragment newInstance(int viewContainerId, int turfTypeId, Car car, int enemyCarTypeId, Replay replay, int raceTrackId) {
    Bundle args = new Bundle();
    args.putInt("arg_view_container_id", viewContainerId);
    args.putInt("arg_turf", turfTypeId);
    args.putParcelable("arg_car", car);
    args.putInt("arg_enemy_car", enemyCarTypeId);
    args.putParcelable("arg_replay", replay);
    args.putInt("arg_track_id", raceTrackId);

    Turf1TutorialRaceFragment fragment = new Turf1TutorialRaceFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Written to the inherited field only after super.onCreate has run.
    turfOpponentMessage = "I hear you're the forgetful type. Don't worry, you'll remember this.";

    // One StraightTutorial instance with the first-time prep message is stored under keys 1, 2 and
    // 3. Because the entries share the instance, changing its fields changes all three.
    StraightTutorial startToMiddle = new StraightTutorial();
    startToMiddle.prepMessage = getString(R.string.race_tutorial_straight_prep_first_time);
    showStraightTutorials.put(1, startToMiddle);
    showStraightTutorials.put(2, startToMiddle);
    showStraightTutorials.put(3, startToMiddle);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onTurfsEvent(TurfsEvent event) {
    super.onTurfsEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onBeginRaceEvent(BeginRaceEvent event) {
    super.onBeginRaceEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onPlayerFinishedRaceEvent(PlayerFinishedRaceEvent event) {
    super.onPlayerFinishedRaceEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onRaceFinishedEvent(RaceFinishedEvent event) {
    super.onRaceFinishedEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onTutorialStateEvent(TutorialStateEvent event) {
    super.onTutorialStateEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onRaceResultEvent(RaceResultEvent event) {
    super.onRaceResultEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onPrepareActionZoneEvent(PrepareActionZoneEvent event) {
    super.onPrepareActionZoneEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onActionsEvent(ActionsEvent event) {
    super.onActionsEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onPastExitActionZoneEvent(PastExitActionZoneEvent event) {
    super.onPastExitActionZoneEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onPrepareExitActionZoneEvent(PrepareExitActionZoneEvent event) {
    super.onPrepareExitActionZoneEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onRaceActionEntryHint(RaceActionTutorialHint.Entry event) {
    // Only a ZONE_START hint clears the flag, and it is cleared before the base class handles the
    // hint. Every later touch then reaches super.onTouchDown.
    if (event.type == RaceActionTutorialHint.HintType.ZONE_START) {
      if (beforeFirstAction) {
        beforeFirstAction = false;
      }
    }
    super.onRaceActionEntryHint(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onRaceActionExitHint(RaceActionTutorialHint.Exit event) {
    super.onRaceActionExitHint(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onBalanceBarSafeZoneEvent(BalanceBarSafeZoneEvent event) {
    super.onBalanceBarSafeZoneEvent(event);
  }

  @Override
  @Subscribe
  @SuppressWarnings("unused")
  public void onBalanceBarWarningZoneEvent(BalanceBarWarningZoneEvent event) {
    super.onBalanceBarWarningZoneEvent(event);
  }

  @Override
  protected void startRace() {
    // Raised only after super.startRace() returns, which opens the window in which touches are
    // intercepted.
    super.startRace();
    beforeFirstAction = true;
  }

  @Override
  protected RaceScene.ActionFeedback finishStraight() {
    RaceScene.ActionFeedback feedback = super.finishStraight();

    // Checked after the base class has finished the straight. The dialog appears only when
    // straightActionCount is exactly 2 and the current action did not fail; counts of 1 or 3 show
    // nothing. It has no button label and no callback.
    if(straightActionCount == 2 && !failedCurrentAction) {
      showNpcDialog(
            getString(R.string.race_tutorial_title),
            getString(R.string.race_tutorial_straight_completed_on_own),
            null,
            null);
    }

    return feedback;
  }

  @Override
  protected void onFailedAction(short actionType, int actionCount, int overallActionCount) {
    super.onFailedAction(actionType, actionCount, overallActionCount);

    // On the second failed action overall, key 3 is replaced by a new StraightTutorial that lacks
    // the first-time prep message. The shared instance then stays only under keys 1 and 2.
    if (overallActionCount == 2) {
      showStraightTutorials.put(3, new StraightTutorial());
    }
  }

  @Override
  protected boolean onTouchDown(MotionEvent motionEvent) {
    // Steering is not allowed before the first action zone; explain and pause
    if (beforeFirstAction) {
      showNpcDialog(
        getString(R.string.race_tutorial_title),
        getString(R.string.race_tutorial_no_steering),
        "OK",
        new Runnable() {
          @Override
          public void run() {
            // Tapping OK closes the dialog and resumes the scene paused below.
            hideNpcDialog();
            runScene();
          }
        });
      pauseScene();
      // Returning true consumes the touch, so super.onTouchDown is skipped. The flag is not
      // cleared, so each further touch before the first zone shows the dialog and pauses the scene
      // again.
      return true;
    }

    return super.onTouchDown(motionEvent);
  }
}
