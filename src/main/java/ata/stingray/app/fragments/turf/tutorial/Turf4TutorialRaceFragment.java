/*
 * Runs the fourth turf's tutorial race on top of TutorialRaceFragment. Its logic matches the third
 * turf's, and only the opponent's line differs. No tutorials are registered at creation. A dialog
 * follows the first straight or first drift passed without failure. A failed first action of type
 * 1 or type 0 adds a straight or drift tutorial under key 2. Bus events are redeclared only to
 * reach the base handlers.
 */
package ata.stingray.app.fragments.turf.tutorial;

import android.os.Bundle;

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

public class Turf4TutorialRaceFragment extends TutorialRaceFragment {

  public static final String TAG = Turf4TutorialRaceFragment.class.getCanonicalName();
  public static final String NPC_IMAGE_NAME = "";

  /**
   * Arguments go into a Bundle, so Android can restore them after rebuilding the fragment through
   * its no-argument constructor. The keys are the same ones used by the other turf factories.
   */
  public static Turf4TutorialRaceFragment newInstance(int viewContainerId, int turfTypeId, Car car, int enemyCarTypeId, Replay replay, int raceTrackId) {
    Bundle args = new Bundle();
    args.putInt("arg_view_container_id", viewContainerId);
    args.putInt("arg_turf", turfTypeId);
    args.putParcelable("arg_car", car);
    args.putInt("arg_enemy_car", enemyCarTypeId);
    args.putParcelable("arg_replay", replay);
    args.putInt("arg_track_id", raceTrackId);

    Turf4TutorialRaceFragment fragment = new Turf4TutorialRaceFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assigned after super.onCreate, on the field inherited from the base class.
    turfOpponentMessage = "Still dreaming of victory, huh? Time for a wake up call!";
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
  public void onTutorialStateEvent(TutorialStateEvent event) {
    super.onTutorialStateEvent(event);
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
  protected RaceScene.ActionFeedback finishStraight() {
    RaceScene.ActionFeedback feedback = super.finishStraight();

    // Fires only when straightActionCount equals 1 and failedCurrentAction is false. For example,
    // passing the first straight shows the dialog, and passing the second does not.
    if(straightActionCount == 1 && !failedCurrentAction) {
      showNpcDialog(
            getString(R.string.race_tutorial_title),
            getString(R.string.race_tutorial_straight_completed_on_own),
            null,
            null);
    }

    return feedback;
  }

  @Override
  protected RaceScene.ActionFeedback finishDrift() {
    RaceScene.ActionFeedback feedback = super.finishDrift();

    // The same rule applied to drifts: a dialog appears only when driftActionCount is 1 and the
    // first drift did not fail.
    if(driftActionCount == 1 && !failedCurrentAction) {
      showNpcDialog(
            getString(R.string.race_tutorial_title),
            getString(R.string.race_tutorial_drift_completed_on_own),
            null,
            null);
    }

    return feedback;
  }

  @Override
  protected void onFailedAction(short actionType, int actionCount, int overallActionCount) {
    super.onFailedAction(actionType, actionCount, overallActionCount);

    // Only the first failure of each type matters. Type 1 puts a new StraightTutorial under key 2,
    // and type 0 puts a new DriftTutorial under key 2. A repeated failure with actionCount 1 would
    // replace the entry with a fresh instance.
    if (actionType == 1 && actionCount == 1) {
      showStraightTutorials.put(2, new StraightTutorial());
    } else if (actionType == 0 && actionCount == 1) {
      showDriftTutorials.put(2, new DriftTutorial());
    }
  }
}
