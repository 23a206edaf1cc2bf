/*
 * Runs the third turf's tutorial race on top of TutorialRaceFragment. It sets the opponent's line
 * but registers no tutorials at creation, so entries enter the straight and drift maps only
 * through onFailedAction. After the base class finishes a straight or a drift, it shows a dialog
 * if that was the first of its kind and it did not fail. Every bus event is redeclared and
 * forwarded to the base class without change.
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

public class Turf3TutorialRaceFragment extends TutorialRaceFragment {

  public static final String TAG = Turf3TutorialRaceFragment.class.getCanonicalName();
  public static final String NPC_IMAGE_NAME = "";

  /**
   * Packs the arguments into a Bundle with the same keys as the other turf factories, so Android
   * can recreate the fragment through its no-argument constructor with the same values.
   */
  public static Turf3TutorialRaceFragment newInstance(int viewContainerId, int turfTypeId, Car car, int enemyCarTypeId, Replay replay, int raceTrackId) {
    Bundle args = new Bundle();
    args.putInt("arg_view_container_id", viewContainerId);
    args.putInt("arg_turf", turfTypeId);
    args.putParcelable("arg_car", car);
    args.putInt("arg_enemy_car", enemyCarTypeId);
    args.putParcelable("arg_replay", replay);
    args.putInt("arg_track_id", raceTrackId);

    Turf3TutorialRaceFragment fragment = new Turf3TutorialRaceFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set on the inherited field after super.onCreate. It is the only setup this class adds at
    // creation.
    turfOpponentMessage = "Asleep at the wheel? I'm your worst nightmare...";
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

    // Only the first straight (straightActionCount 1) with no failure shows the dialog. The check
    // runs after super.finishStraight has produced the feedback that is returned unchanged.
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

    // Works like the straight check, using driftActionCount. A drift count of 2 or more, or a
    // failed first drift, shows nothing.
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

    // A failure of type 1 on its first action registers a StraightTutorial under key 2, and a
    // failure of type 0 on its first action registers a DriftTutorial under key 2. Any other type,
    // or any later failure, changes nothing. Each put replaces whatever was stored under that key.
    if (actionType == 1 && actionCount == 1) {
      showStraightTutorials.put(2, new StraightTutorial());
    } else if (actionType == 0 && actionCount == 1) {
      showDriftTutorials.put(2, new DriftTutorial());
    }
  }
}
