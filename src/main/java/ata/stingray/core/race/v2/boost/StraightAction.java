/*
 * Tracks a straight-line race action. setUpcomingAction marks it ready; start marks it running and
 * polls the race scene until it is in the zone before the action's end, then posts one
 * PrepareExitActionZoneEvent on the bus. stop and pause remove the pending poll, and resume
 * restarts it only while running. setBus and setRaceScene must be called before start, because
 * both start and the poll use them.
 */
package ata.stingray.core.race.v2.boost;

import android.os.Handler;

import ata.stingray.core.events.client.PrepareExitActionZoneEvent;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.scenes.RaceScene;

import com.squareup.otto.Bus;

public class StraightAction {
  private RaceScene scene;
  private Bus bus;

  // Polls every 100 ms until the scene reaches the zone before the action's end.
  private Runnable checkInExitActionZone = new Runnable() {
    @Override
    public void run() {
      if (scene.inPrepareEndActionZone()) {
        bus.post(new PrepareExitActionZoneEvent());
      } else {
        handler.postDelayed(checkInExitActionZone, 100);
      }
    }
  };

  private boolean running;
  private boolean ready;
  /**
   * new Handler() binds to the looper of the thread that builds this object, so the poll runs on
   * that thread.
   */
  private Handler handler = new Handler();
  private RaceLine.Action action;

  public void setBus(Bus tmpBus) {
    bus = tmpBus;
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isAvailable() {
    return ready;
  }

  public void setRaceScene(RaceScene scene) {
    this.scene = scene;
  }

  public void setUpcomingAction(RaceLine.Action action) {
    ready = true;
    this.action = action;
  }

  public void start() {
    running = true;
    ready = false;
    handler.post(checkInExitActionZone);
    scene.updateArrows(-1.0f);
  }

  public void stop() {
    scene.resetArrows();
    handler.removeCallbacks(checkInExitActionZone);
    running = false;
    ready = false;
  }

  /**
   * Clears readiness and the action but leaves the running flag and any pending poll untouched.
   */
  public void miss() {
    ready = false;
    action = null;
  }

  public void resume() {
    if (isRunning()) {
      handler.post(checkInExitActionZone);
    }
  }

  public void pause() {
    handler.removeCallbacks(checkInExitActionZone);
  }
}
