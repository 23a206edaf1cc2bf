/*
 * Runs the second turf's tutorial race on top of TutorialRaceFragment. At creation it sets the
 * opponent's line and registers a drift tutorial under key 1. It shows a dialog when the first
 * straight is passed unaided, and it adds a straight tutorial after the first action of type 1
 * fails. When a race result arrives and the race was lost, it marks the turf_2 tutorial task
 * complete by posting an event on the bus. All other bus events are redeclared only to forward
 * them to the base class.
 */
package ata.stingray.app.fragments.turf.tutorial;

import android.os.Bundle;

import ata.stingray.R;
import ata.stingray.core.events.client.ActionsEvent;
import ata.stingray.core.events.client.BalanceBarSafeZoneEvent;
import ata.stingray.core.events.client.BalanceBarWarningZoneEvent;
import ata.stingray.core.events.client.BeginRaceEvent;
import ata.stingray.core.events.client.CompleteTutorialTaskEvent;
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
import ata.stingray.core.tutorial.TutorialManager;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class Turf2TutorialRaceFragment extends TutorialRaceFragment {

  public static final String TAG = Turf2TutorialRaceFragment.class.getCanonicalName();
  public static final String NPC_IMAGE_NAME = "";

  /**
   * Injected through javax.inject and read only in onRaceResultEvent. It must be set before the
   * first race result arrives.
   */
  @Inject
  TutorialManager tutorialManager;

  /**
   * Uses the same Bundle keys as the other turf tutorial factories. The Bundle lets Android
   * rebuild the fragment through its no-argument constructor.
   */
  public static Turf2TutorialRaceFragment newInstance(int viewContainerId, int turfTypeId, Car car, int enemyCarTypeId, Replay replay, int raceTrackId) {
    Bundle args = new Bundle();
    args.putInt("arg_view_container_id", viewContainerId);
    args.putInt("arg_turf", turfTypeId);
    args.putParcelable("arg_car", car);
    args.putInt("arg_enemy_car", enemyCarTypeId);
    args.putParcelable("arg_replay", replay);
    args.putInt("arg_track_id", raceTrackId);

    Turf2TutorialRaceFragment fragment = new Turf2TutorialRaceFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    turfOpponentMessage = "Everyone's addicted to something: money, fame, love. For me...it's speed.";

    // Only key 1 gets a drift tutorial. No straight tutorial is registered here; onFailedAction
    // adds one under key 2.
    DriftTutorial driftTutorial = new DriftTutorial();
    showDriftTutorials.put(1, driftTutorial);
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

    // Complete tutorial task turf_2 when the race is lost
    if (!tutorialManager.isTaskCompleted("turf_2") && !event.raceResult.winRace) {
      bus.post(new CompleteTutorialTaskEvent("turf_2"));
    }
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

    // Shown only when straightActionCount is 1 and the current action did not fail. A second
    // straight, or a failed first straight, gets no dialog.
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
  protected void onFailedAction(short actionType, int actionCount, int overallActionCount) {
    super.onFailedAction(actionType, actionCount, overallActionCount);

    // Only a failure of type 1 with actionCount 1 registers a new StraightTutorial under key 2.
    // Later failures, or failures of another type, leave the map unchanged.
    if (actionType == 1 &&
      (actionCount == 1)) {
      showStraightTutorials.put(2, new StraightTutorial());
    }
  }

}
