/*
 * Binds RaceFragment's view fields to the views of an inflated race layout, and clears them again.
 * The inject method looks each view up by its resource id in the source through the finder. It
 * stores the view in the matching field, casting it where the field is a subclass of View. It also
 * wires the resume and restart buttons to the fragment's handlers. The reset method nulls every
 * field that inject sets.
 */
package ata.stingray.app.fragments.turf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.stingray.R;
import ata.stingray.core.race.v2.TutorialCircleTouchView;
import ata.stingray.core.race.v2.TutorialDriftTouchView;
import ata.stingray.stargazer.StingSurfaceView;
import ata.stingray.widget.OpponentTauntView;

import butterknife.Views;

public class RaceFragment$$ViewInjector {
  /**
   * Each lookup goes through the finder, so the same code serves any source the finder supports. A
   * view whose class does not match its field's cast throws ClassCastException when the layout is
   * bound.
   */
  public static void inject(final Views.Finder finder, final RaceFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.race_surface_view);
    target.surfaceView = (StingSurfaceView) view;
    view = finder.findById(source, R.id.race_timer_container);
    target.timerContainer = (ViewGroup) view;
    view = finder.findById(source, R.id.race_timer);
    target.timer = (TextView) view;
    view = finder.findById(source, R.id.race_player_progress);
    target.playerProgress = (ImageView) view;
    view = finder.findById(source, R.id.race_enemy_progress);
    target.enemyProgress = (ImageView) view;
    view = finder.findById(source, R.id.race_countdown_view);
    target.countdownView = (ImageView) view;
    view = finder.findById(source, R.id.race_yellow_flash);
    target.yellowFlash = view;
    view = finder.findById(source, R.id.race_red_flash);
    target.redFlash = view;
    view = finder.findById(source, R.id.race_black_overlay);
    target.blackOverlay = view;
    view = finder.findById(source, R.id.race_resume_btn);
    target.resumeBtn = view;
    // The listener keeps a reference to target, the final fragment parameter, so a click calls
    // that fragment's onResumeRace.
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        target.onResumeRace();
      }
    });
    view = finder.findById(source, R.id.race_restart_btn);
    target.restartBtn = view;
    // A click on the restart button calls target.onRestartRace.
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        target.onRestartRace();
      }
    });
    view = finder.findById(source, R.id.race_touch_input);
    target.touchInput = view;
    view = finder.findById(source, R.id.race_feedback);
    target.feedbackView = (ImageView) view;
    view = finder.findById(source, R.id.race_section_feedback);
    target.sectionFeedbackView = (ImageView) view;
    view = finder.findById(source, R.id.race_opponent_taunt);
    target.opponentTauntView = (OpponentTauntView) view;
    view = finder.findById(source, R.id.race_drift_touch);
    target.driftTouchView = (TutorialDriftTouchView) view;
    view = finder.findById(source, R.id.race_straight_touch);
    target.straightTouchView = (TutorialCircleTouchView) view;
    view = finder.findById(source, R.id.race_debug_container);
    target.debugContainer = (ViewGroup) view;
    view = finder.findById(source, R.id.race_debug_win_3_stars_btn);
    target.debugWin3StarsButton = (Button) view;
    view = finder.findById(source, R.id.race_debug_win_2_stars_btn);
    target.debugWin2StarsButton = (Button) view;
    view = finder.findById(source, R.id.race_debug_win_1_star_btn);
    target.debugWin1StarButton = (Button) view;
    view = finder.findById(source, R.id.race_debug_lose_btn);
    target.debugLoseButton = (Button) view;
  }

  /**
   * Sets back to null exactly the 22 fields that inject assigned. The click listeners set in
   * inject are not removed here, and they still point at the fragment.
   */
  public static void reset(RaceFragment target) {
    target.surfaceView = null;
    target.timerContainer = null;
    target.timer = null;
    target.playerProgress = null;
    target.enemyProgress = null;
    target.countdownView = null;
    target.yellowFlash = null;
    target.redFlash = null;
    target.blackOverlay = null;
    target.resumeBtn = null;
    target.restartBtn = null;
    target.touchInput = null;
    target.feedbackView = null;
    target.sectionFeedbackView = null;
    target.opponentTauntView = null;
    target.driftTouchView = null;
    target.straightTouchView = null;
    target.debugContainer = null;
    target.debugWin3StarsButton = null;
    target.debugWin2StarsButton = null;
    target.debugWin1StarButton = null;
    target.debugLoseButton = null;
  }
}
