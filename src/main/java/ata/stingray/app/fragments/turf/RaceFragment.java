/*
 * Runs one race screen. It loads the track, both cars and their trails into a RaceScene, plays an
 * optional opponent taunt and a three-step countdown, and turns touches into drift and straight
 * actions that are scored and shown as feedback. At the finish it sends both times and the average
 * action quality through StingrayClient, then hands over to the result screen. Progress moves
 * through the State field and through bus events from the scene, while the Handler drives the
 * countdown, the timer and deferred UI work, and onPause clears it. The renderer's onReady
 * callback calls handleResume, which builds the scene the first time; a BeginRaceEvent then starts
 * the cut scene.
 */
package ata.stingray.app.fragments.turf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.apekit.asset.ApeBitmap;
import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.base.BaseFragment;
import ata.apekit.events.media.SetAudioParameterEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.util.ApeUtility;
import ata.apekit.util.CallbackCreator;
import ata.stingray.R;
import ata.stingray.app.GameActivity;
import ata.stingray.core.AccountStore;
import ata.stingray.core.ConfigManager;
import ata.stingray.core.StatsSimulator;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.actors.CarActor;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.ActionsEvent;
import ata.stingray.core.events.client.BackButtonDisabledEvent;
import ata.stingray.core.events.client.BeginRaceEvent;
import ata.stingray.core.events.client.ChangeStatusBarStateEvent;
import ata.stingray.core.events.client.CompleteTutorialTaskEvent;
import ata.stingray.core.events.client.PastExitActionZoneEvent;
import ata.stingray.core.events.client.PastStartActionZoneEvent;
import ata.stingray.core.events.client.PrepareActionZoneEvent;
import ata.stingray.core.events.client.PrepareExitActionZoneEvent;
import ata.stingray.core.events.client.QueueUpdateAnimationsEvent;
import ata.stingray.core.events.client.RaceLoadedEvent;
import ata.stingray.core.events.client.RestoreStatusBarStateEvent;
import ata.stingray.core.events.client.RestoreStatusBarTitleEvent;
import ata.stingray.core.events.client.SetBypassNextResumeConnectionEvent;
import ata.stingray.core.events.client.StartTutorialTaskEvent;
import ata.stingray.core.events.client.ToastEvent;
import ata.stingray.core.events.client.TurfsEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UnlockedTurfsEvent;
import ata.stingray.core.events.client.dialog.EnableDialogsEvent;
import ata.stingray.core.events.client.navigation.DisplayTurfsEvent;
import ata.stingray.core.events.client.transients.EnableTransientNotificationEvent;
import ata.stingray.core.events.server.turf.RaceResultEvent;
import ata.stingray.core.race.v2.BalanceBarController;
import ata.stingray.core.race.v2.PlayerFinishedRaceEvent;
import ata.stingray.core.race.v2.RaceAudioHelper;
import ata.stingray.core.race.v2.RaceFinishedEvent;
import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.core.race.v2.Replay;
import ata.stingray.core.race.v2.TutorialCircleTouchView;
import ata.stingray.core.race.v2.TutorialDriftTouchView;
import ata.stingray.core.race.v2.boost.StraightAction;
import ata.stingray.core.resources.AudioConstants;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.NosState;
import ata.stingray.core.resources.Turf;
import ata.stingray.core.resources.TurfProgression;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.City;
import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.scenes.RaceScene;
import ata.stingray.core.scenes.SceneManager;
import ata.stingray.core.services.DateManager;
import ata.stingray.core.tutorial.DisableOnResumeTutorialEvent;
import ata.stingray.racetrack.RaceTrack;
import ata.stingray.stargazer.StingRenderer;
import ata.stingray.stargazer.StingSurfaceView;
import ata.stingray.stargazer.common.AssetLoadException;
import ata.stingray.stargazer.common.GraphicsSettings;
import ata.stingray.stargazer.managers.ModelManager;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.SkidTrailActor;
import ata.stingray.stargazer.objects.TrailActor;
import ata.stingray.widget.OpponentTauntView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Views;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;
import java.util.Queue;

import javax.inject.Inject;

public class RaceFragment extends BaseFragment {
	public static final int NOS_TANK_CAP = 3;
	/**
	 * Offset passed to scene.generateDriftArrows when loadModel places the drift signs.
	 */
	public static final float DRIFT_SIGN_FORWARD_OFFSET = 20.0f;

	public static final String ARG_VIEW_CONTAINER_ID = "arg_view_container_id";
	public static final String ARG_TURF = "arg_turf";
	public static final String ARG_CAR = "arg_car";
	public static final String ARG_REPLAY = "arg_replay";
	public static final String ARG_ENEMY_CAR = "arg_enemy_car";
	public static final String ARG_TRACK_ID = "arg_track_id";
	public static final String TAG = RaceFragment.class.getCanonicalName();

	/**
	 * Messages shown in feedbackView. displayFeedback maps each one to one drawable, and
	 * showFeedback queues them so that they play one after another.
	 */
	public static enum Feedback {
		WIN, LOSE,
		TAP_AND_HOLD, TAP_AND_SLIDE,
		MISS_DRIFT, MISS_STRAIGHT,
		REV_POOR, REV_GOOD, REV_GREAT, REV_PERFECT,
		STRAIGHT_POOR, STRAIGHT_GOOD, STRAIGHT_GREAT, STRAIGHT_PERFECT,
		DRIFT_POOR, DRIFT_GOOD, DRIFT_GREAT, DRIFT_PERFECT;
	}

	/**
	 * The state is LOAD until the scene is built, PRERACE from BeginRaceEvent through the taunt
	 * and countdown, and RACE from startRace. It becomes RACE_PAUSE when onPause interrupts a
	 * race, and onResumeRace sets it back to RACE.
	 */
	private static enum State {
		LOAD,
		PRERACE,
		RACE_PAUSE,
		RACE;
	}

	private static enum Banner {
		DRIFT, STRAIGHT, EXIT;
	}

	@Inject StingrayClient stingrayClient;
	@Inject CallbackCreator cbCreator;
	@Inject Gson gson;
	@Inject AccountStore accountStore;
	@Inject StingrayTechTree techTree;
	@Inject StingrayAssetManager stingrayAssetManager;
	@Inject StatsSimulator statsSimulator;
	@Inject RaceAudioHelper raceAudioHelper;
	@Inject ApeUtility apeUtility;
	@Inject DateManager dateManager;
	@Inject ConfigManager configManager;

	@InjectView(R.id.race_surface_view) protected StingSurfaceView surfaceView;
	@InjectView(R.id.race_timer_container) ViewGroup timerContainer;
	@InjectView(R.id.race_timer) TextView timer;
	@InjectView(R.id.race_player_progress) ImageView playerProgress;
	@InjectView(R.id.race_enemy_progress) ImageView enemyProgress;
	@InjectView(R.id.race_countdown_view) ImageView countdownView;
	@InjectView(R.id.race_yellow_flash) View yellowFlash;
	@InjectView(R.id.race_red_flash) View redFlash;
	@InjectView(R.id.race_black_overlay) View blackOverlay;
	@InjectView(R.id.race_resume_btn) View resumeBtn;
	@InjectView(R.id.race_restart_btn) View restartBtn;
	@InjectView(R.id.race_touch_input) View touchInput;
	@InjectView(R.id.race_feedback) ImageView feedbackView;
	@InjectView(R.id.race_section_feedback) ImageView sectionFeedbackView;
	@InjectView(R.id.race_opponent_taunt) OpponentTauntView opponentTauntView;
	@InjectView(R.id.race_drift_touch) TutorialDriftTouchView driftTouchView;
	@InjectView(R.id.race_straight_touch) TutorialCircleTouchView straightTouchView;
	@InjectView(R.id.race_debug_container) ViewGroup debugContainer;
	@InjectView(R.id.race_debug_win_3_stars_btn) Button debugWin3StarsButton;
	@InjectView(R.id.race_debug_win_2_stars_btn) Button debugWin2StarsButton;
	@InjectView(R.id.race_debug_win_1_star_btn) Button debugWin1StarButton;
	@InjectView(R.id.race_debug_lose_btn) Button debugLoseButton;

	protected TurfType turfType;
	private int turfTypeId;
	private Car currentCar;
	private CarType currentCarType;
	private Driver currentDriver;
	private CarType enemyCarType;
	private int viewContainerId;
	private int trackId;
	private Replay replay;
	/**
	 * Full pixel width that both progress bars scale against, measured from enemyProgress on the
	 * first layout pass. It is zero until that pass runs.
	 */
	private float progressBarMaxWidth;

	/**
	 * Set by the renderer callbacks registered in onResume and cleared in onPause.
	 */
	private boolean renderReady = false;
	private boolean modelLoaded = false;
	private boolean viewLoaded = false;

	private ApeBitmap playerCarBitmap;
	private ApeBitmap enemyCarBitmap;
	private Bitmap nosMeterBitmap;
	private NosState nosState;

	private TurfProgression turfProgression;
	/**
	 * The PVP turf matched in onTurfsEvent. It is null for other formats, and loadModel,
	 * onRaceFinishedEvent and onRaceResultEvent read it for PVP races.
	 */
	private Turf pvpTurfState = null;

	/**
	 * Feedback waiting while feedbackView is busy. The exit animation of each shown message polls
	 * the next one.
	 */
	private Queue<Feedback> feedbackQueue = new LinkedList<Feedback>();

	protected String turfOpponentMessage = null;

	protected State state = State.LOAD;

	protected boolean isPaused = false;

	/**
	 * Stays null until completeCutScene fills it with the 3, 2, 1 and go drawables. handleResume
	 * tests it to tell whether the countdown has begun.
	 */
	private Drawable[] raceCountdownDrawables;
	private StraightAction straightAction = new StraightAction();
	private Handler handler = new Handler();
	private OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
	/**
	 * Each run hands the current stage to the scene and then advances it. With the stage starting
	 * at 0, the runs show drawables 0, 1 and 2 one second apart. The fourth run sets scene stage
	 * 3, leaves countDownStage at 4 and calls finishCutScene, which shows the go drawable.
	 */
	private Runnable countDown = new Runnable() {
		@Override
		public void run() {
			scene.setCountdownStage(countDownStage);
			countDownStage++;
			if (countDownStage < 4) {
				showCountdownNumber(countDownStage - 1);
				handler.postDelayed(countDown, 1000);
			} else {
				finishCutScene();
			}
		}
	};
	/**
	 * The next stage to hand to the scene. It stays at 4 after the countdown ends, which startRace
	 * uses to pick the go drawable.
	 */
	private int countDownStage = 0;
	private ValueAnimator nosAnimator = null;
	private RaceLine raceLine = new RaceLine();
	private float playerFinishTimeSecs = 0;
	private float enemyFinishTimeSecs = 0;

	protected RaceScene scene = null;
	/**
	 * Sum of the quality of every finished drift and straight. Together with totalActions it gives
	 * the average sent when the race finishes.
	 */
	private float overallQuality = 0;
	private int totalActions = 0;
	private int nosAvailable = 0;
	BalanceBarController balanceBar;

	/**
	 * Tutorial offsets that onTutorialStateEvent fills in and loadModel adds to the driver's
	 * stats.
	 */
	private Driver.Stats adjustDriverStats = new Driver.Stats();

	/**
	 * Tutorial task started when a race result does not win the turf.
	 */
	String tutorialTurfLostTask;

	/**
	 * When these flags are true, the touch hint views are shown, pressed and hidden alongside the
	 * drift and straight actions.
	 */
	protected boolean showDriftTouchHint = true;
	protected boolean showStraightTouchHint = true;
	/**
	 * Limits the tap-and-slide message to once per drift; finishDrift clears the flag.
	 */
	private boolean showedTapAndSlideHint;

	/**
	 * Redraws the race HUD and reposts itself every 50 ms until removed. For example, with
	 * progressBarMaxWidth at 300 px and player progress at 0.5, the player bar becomes 150 px
	 * wide. The timer shows the scene time converted from milliseconds to seconds.
	 */
	private Runnable timerUpdater = new Runnable() {
		@Override public void run() {
			playerProgress.getLayoutParams().width = (int) (progressBarMaxWidth *
				scene.getProgress(1));
			playerProgress.requestLayout();

			enemyProgress.getLayoutParams().width = (int) (progressBarMaxWidth *
				scene.getProgress(0));
			enemyProgress.requestLayout();

			float secondsElapsed = scene.getTime() / 1000.0f;
			timer.setText(Turf.getRaceDisplayTime(secondsElapsed));
			handler.postDelayed(timerUpdater, 50);
		}
	};

	/**
	 * Packs the race parameters into the fragment's arguments, where onCreate reads them back.
	 * Both the car and the replay travel as Parcelables.
	 */
	public static RaceFragment newInstance(int viewContainerId, int turfTypeId, Car currentCar,
		int enemyCarTypeId, Replay replay, int trackId) {
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
		bundle.putInt(ARG_TURF, turfTypeId);
		bundle.putParcelable(ARG_CAR, currentCar);
		bundle.putInt(ARG_ENEMY_CAR, enemyCarTypeId);
		bundle.putParcelable(ARG_REPLAY, replay);
		bundle.putInt(ARG_TRACK_ID, trackId);
		RaceFragment raceFragment = new RaceFragment();
		raceFragment.setArguments(bundle);
		return raceFragment;
	}

	/**
	 * The saved state is read first and the arguments second, so when both exist the argument
	 * values win. The enemy car type is always read from the arguments, because
	 * onSaveInstanceState does not store it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			viewContainerId = savedInstanceState.getInt(ARG_VIEW_CONTAINER_ID);
			turfTypeId = savedInstanceState.getInt(ARG_TURF);
			turfType = techTree.getTurf(turfTypeId);
			enemyCarType = techTree.getCarType(getArguments().getInt(ARG_ENEMY_CAR));
			currentCar = savedInstanceState.getParcelable(ARG_CAR);
			currentCarType = techTree.getCarType(currentCar.typeId);
			replay = savedInstanceState.getParcelable(ARG_REPLAY);
			trackId = savedInstanceState.getInt(ARG_TRACK_ID);
		}
		if (getArguments() != null) {
			viewContainerId = getArguments().getInt(ARG_VIEW_CONTAINER_ID);
			turfTypeId = getArguments().getInt(ARG_TURF);
			turfType = techTree.getTurf(turfTypeId);
			enemyCarType = techTree.getCarType(getArguments().getInt(ARG_ENEMY_CAR));
			currentCar = getArguments().getParcelable(ARG_CAR);
			currentCarType = techTree.getCarType(currentCar.typeId);
			replay = getArguments().getParcelable(ARG_REPLAY);
			trackId = getArguments().getInt(ARG_TRACK_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_race, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Binds the view fields and click handlers before any of them are used below.
		Views.inject(this, view);

		balanceBar = new BalanceBarController();

		// The loading dialog stays up while the scene loads; in this class only loadModel's
		// failure paths dismiss it.
		RaceLoadingDialogFragment loadingFragment = RaceLoadingDialogFragment.newInstance();
		loadingFragment.show(getFragmentManager(), RaceLoadingDialogFragment.TAG);
		playerProgress.setVisibility(View.INVISIBLE);
		enemyProgress.setVisibility(View.INVISIBLE);
		timerContainer.setVisibility(View.INVISIBLE);
		// The listener removes itself on the first layout pass, so the enemy bar's measured width
		// is read once and then used as 100% for both bars.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				progressBarMaxWidth = enemyProgress.getMeasuredWidth();
			}
		});
		debugContainer.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// These events block the back button, dialogs and transient notifications while the race
		// screen is in front. onPause re-enables the back button.
		bus.post(new BackButtonDisabledEvent(true));
		bus.post(new EnableDialogsEvent(false));
		bus.post(new EnableTransientNotificationEvent(false));
		bus.post(new DisableOnResumeTutorialEvent(true));
		bus.post(new SetBypassNextResumeConnectionEvent(true));
		surfaceView.onResume();
		// The renderer reports readiness through this callback. onReady applies the activity's
		// render quality only before the scene has loaded, then resumes the flow that matches the
		// current state.
		surfaceView.getRenderer().registerCallback(new StingRenderer.Callback() {
			@Override public void onStingRendererSurfaceChanged() {
				renderReady = true;
			}

			@Override
			public void onReady() {
				renderReady = true;
				if (!modelLoaded) {
					GraphicsSettings.setRenderQuality(
						((GameActivity) getActivity()).renderQuality);
				}
				handleResume();
			}
		});
		bus.post(new ChangeStatusBarStateEvent(ChangeStatusBarStateEvent.State.HIDE));
		// Non-PVP races are ready to load at once. PVP races wait until onTurfsEvent finds their
		// turf and calls updateView.
		if (turfType.format != TurfType.Format.PVP) {
			updateView();
		}

		// If the asset is missing, the error is only logged and raceLine keeps its earlier value.
		try {
			raceLine = (RaceLine) stingrayAssetManager
				.getJsonObject("tracks/track_" + trackId + ".raceline", RaceLine.class);
		} catch (AssetNotFoundException e) {
			Log.wtf(TAG, e.toString());
		}

		bus.post(new QueueUpdateAnimationsEvent(true));

		// The audio helper gets the race line loaded just above, so the line must be loaded first.
		raceAudioHelper.setup(currentCarType, raceLine, handler, turfType.cityId);
	}

	/**
	 * Picks what to do for the current state. LOAD builds the scene, PRERACE restarts a countdown
	 * that was cut off by a pause, RACE_PAUSE shows the resume button, and RACE restarts the
	 * scene, both actions and the timer.
	 */
	private void handleResume() {
		// The overlay is hidden first, and only the RACE_PAUSE case shows it again.
		showRaceResumeUI(false);
		switch (state) {
			case LOAD:
				loadModel();
				break;
			case PRERACE:
				// While the opponent taunt is shown the countdown has not begun; its continue
				// action starts the scene and the countdown.
				if (raceCountdownDrawables != null) {
					runScene();
					// countDown resumes from the stored countDownStage, so a countdown paused
					// after "2" continues with "1".
					handler.post(countDown);
				}
				break;
			case RACE_PAUSE:
				showRaceResumeUI(true);
				break;
			case RACE:
				runScene();
				balanceBar.resume();
				straightAction.resume();
				handler.post(timerUpdater);
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseScene();

		// Drops every pending countdown step, timer tick and posted runnable. This is why
		// handleResume has to post them again.
		handler.removeCallbacksAndMessages(null);

		// Only a running race is turned into RACE_PAUSE; a pause during LOAD or PRERACE keeps its
		// state.
		switch (state) {
			case RACE:
				balanceBar.pause();
				straightAction.pause();
				state = State.RACE_PAUSE;
				break;
		}

		surfaceView.onPause();
		pauseScene();
		renderReady = false;

		bus.post(new RestoreStatusBarStateEvent());
		bus.post(new RestoreStatusBarTitleEvent());
		bus.post(new BackButtonDisabledEvent(false));
	}

	/**
	 * Stores the values onCreate reads back from the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_VIEW_CONTAINER_ID, viewContainerId);
		outState.putInt(ARG_TURF, turfTypeId);
		outState.putParcelable(ARG_CAR, currentCar);
		outState.putParcelable(ARG_REPLAY, replay);
		outState.putInt(ARG_TRACK_ID, trackId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the bypass that onResume requested.
		bus.post(new SetBypassNextResumeConnectionEvent(false));
	}

	@Subscribe
	public void onUnlockedTurfsEvent(UnlockedTurfsEvent ev) {
		// The turf progression saved here lets startCutScene skip the taunt once the turf is
		// completed.
		if (ev.unlockedTurfs != null && ev.unlockedTurfs.get(turfTypeId) != null) {
			turfProgression = ev.unlockedTurfs.get(turfTypeId);
		}
	}

	/**
	 * Runs at most until one PVP turf matches. After that viewLoaded is true and later events
	 * return at once. A match needs the same city, district and position as this turf type.
	 */
	@Subscribe
	public void onTurfsEvent(TurfsEvent ev) {
		if (viewLoaded || turfType.format != TurfType.Format.PVP) {
			return;
		}
		SparseArray<Turf> pvpTurfs = ev.getTurfs(turfType.cityId);
		if (pvpTurfs == null) {
			return;
		}
		for (int i = 0; i < pvpTurfs.size(); i++) {
			Turf pvpTurf = pvpTurfs.valueAt(i);
			if (pvpTurf.cityId == turfType.cityId &&
				pvpTurf.districtId == turfType.districtId &&
				pvpTurf.positionId == turfType.positionId) {
				pvpTurfState = pvpTurf;
				updateView();
				return;
			}
		}
	}

	@Subscribe
	public void onTutorialStateEvent(TutorialStateEvent ev) {
		// Only keys present in the tutorial data overwrite the offsets; absent keys keep their
		// previous values.
		tutorialTurfLostTask = ev.getFirstActionStringData("lost_turf");
		JsonElement adjustDriverStatsData = ev.getFirstActionData("adjust_driver_stats");
		if (adjustDriverStatsData != null) {
			JsonObject dict = adjustDriverStatsData.getAsJsonObject();
			if (dict != null) {
				if (dict.get("steering") != null) adjustDriverStats.steering = dict.get("steering").getAsInt();
				if (dict.get("throttle") != null) adjustDriverStats.throttle = dict.get("throttle").getAsInt();
				if (dict.get("brake_control") != null) adjustDriverStats.brakeControl = dict.get("brake_control").getAsInt();
				if (dict.get("focus") != null) adjustDriverStats.focus = dict.get("focus").getAsInt();
			}
		}
	}

	/**
	 * Bound to the resume button. Setting RACE before handleResume makes it restart the scene, the
	 * actions and the timer.
	 */
	@OnClick(R.id.race_resume_btn)
	public void onResumeRace() {
		state = State.RACE;
		handleResume();
	}

	@OnClick(R.id.race_restart_btn)
	public void onRestartRace() {
	}

	/**
	 * The view changes are posted to the handler, so callers such as the renderer callback need
	 * not be on the handler's thread.
	 */
	private void showRaceResumeUI(final boolean visible) {
		handler.post(new Runnable() {
			@Override public void run() {
				if (visible) {
					ViewHelper.setAlpha(blackOverlay, 0.7f);
					resumeBtn.setVisibility(View.VISIBLE);
				} else {
					ViewHelper.setAlpha(blackOverlay, 0);
					resumeBtn.setVisibility(View.GONE);
					restartBtn.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Marks that this turf's data is ready, which stops onTurfsEvent from matching again.
	 */
	private void updateView() {
		viewLoaded = true;
	}

	/**
	 * Builds the race scene on the first resume. It loads the track, wires the scene's helpers,
	 * loads and customises both car actors with their trails, and registers the player as user 1
	 * and the opponent replay as user 0. It then sets the countdown stage to -1 and hands the
	 * scene to both action controllers. A failure leaves state at LOAD and leads the player back
	 * out.
	 */
	private void loadModel() {
		try {
			RaceTrack raceTrack = new RaceTrack("tracks/track_" + trackId + ".racetrack");

			scene = SceneManager.getInstance().loadRaceScene(raceTrack, turfType.backgroundTexture);

			scene.setStingSurfaceView(surfaceView);
			scene.setStatsSimulator(statsSimulator);
			scene.setBus(bus);
			scene.setHandler(handler);
			scene.setRaceLine(raceLine);
			scene.setTechTree(techTree);
			scene.setAudioHelper(raceAudioHelper);

			Actor carActor = ModelManager.getInstance().loadActor(currentCarType.actorFile);
			// The player's car gets a render priority one higher than the opponent's.
			carActor.setRenderPriority(100001);
			Actor opponentActor = ModelManager.getInstance().loadActor(enemyCarType.actorFile);
			opponentActor.setRenderPriority(100000);

			CarActor.applyCustomizations(carActor, currentCar, techTree);

			// The car color channels are scaled to 0..1. For example, pure red (255, 0, 0) gives
			// {1, 0, 0, 1}.
			int red = Color.red(currentCar.color);
			int green = Color.green(currentCar.color);
			int blue = Color.blue(currentCar.color);
			float[] trailColor = new float[] { red / 255f, green / 255f, blue / 255f, 1 };
			scene.setPlayerCar(carActor, trailColor, currentCarType.drivetrainType);

			// For PVP the opponent wears the matched turf's car, so pvpTurfState must already be
			// set here.
			if (turfType.format == TurfType.Format.PVP) {
				CarActor.applyCustomizations(opponentActor, pvpTurfState.carUsed, techTree);
				scene.addCar(opponentActor);
			} else {
				CarActor.applyCustomizations(opponentActor, turfType.carUsed, techTree);
				scene.addCar(opponentActor);
			}

			// Each channel is lightened toward white by c * 0.8 + 0.2. The red {1, 0, 0} becomes
			// {1, 0.2, 0.2} for the player's trail.
			trailColor[0] = (trailColor[0] * 0.8f) + 0.2f;
			trailColor[1] = (trailColor[1] * 0.8f) + 0.2f;
			trailColor[2] = (trailColor[2] * 0.8f) + 0.2f;
			TrailActor trail = new TrailActor(carActor, TrailActor.TrailShape.HEXAGON, 8, 10f,
				trailColor, new float[] { 0, 0, 0, 0 });
			scene.addActor(trail);
			float[] trailColorOpponent = new float[] { 1, 0, 0, 1 };
			TrailActor opponentTrail = new TrailActor(opponentActor, TrailActor.TrailShape.HEXAGON,
				8, 8f, trailColorOpponent, new float[]{ 0, 0, 0, 0});
			scene.addActor(opponentTrail);
			SkidTrailActor skidTrailActor = new SkidTrailActor();
			scene.setPlayerSkidMarker(skidTrailActor);
			surfaceView.getRenderer().attachLayer(0, scene);
			// The tutorial offsets are added to the driver's real stats. For example, steering 40
			// with an offset of 5 races as 45.
			Driver driver = accountStore.getCurrentDriver();
			Driver.Stats adjustedDriverStats = new Driver.Stats();
			adjustedDriverStats.steering = driver.stats.steering + adjustDriverStats.steering;
			adjustedDriverStats.throttle = driver.stats.throttle + adjustDriverStats.throttle;
			adjustedDriverStats.brakeControl =
				driver.stats.brakeControl + adjustDriverStats.brakeControl;
			adjustedDriverStats.focus = driver.stats.focus + adjustDriverStats.focus;

			// user 1 is the player, user 0 the opponent
			scene.registerUser(1, currentCarType.id, adjustedDriverStats,
				currentCarType.baseStats, currentCar.aggregateStats, currentCar.requiredStats,
				carActor, trail, null);
			scene.registerUser(0, enemyCarType.id, replay.driverStats,
				enemyCarType.baseStats, replay.carStats, replay.carRequiredStats, opponentActor,
				opponentTrail, replay.actionHistory);
			// The opponent, user 0, is switched to ghost mode after being registered.
			scene.turnToGhost(0);

			scene.setEngineSoundEvent(currentCarType.engineEvent, currentCarType.rpmRedline);
			scene.generateDriftArrows(DRIFT_SIGN_FORWARD_OFFSET);

			if (turfType.format != TurfType.Format.PVP) {
				// Only non-PVP races drive the opponent with AI action quality from the turf type.
				scene.useAiAction(turfType.actionQuality);
			}

			// A stage of -1 holds the scene before the countdown, which then sets stages 0 to 3.
			scene.setCountdownStage(-1);

			balanceBar.setRaceScene(scene);
			straightAction.setRaceScene(scene);

			// Set before notifyLoaded posts RaceLoadedEvent. Once it is true, onReady no longer
			// changes the render quality.
			modelLoaded = true;
			notifyLoaded();
		} catch(AssetLoadException e) {
			Log.wtf(TAG, "Failed loading models for race", e);
			Crashlytics.logException(e);
			handler.post(new Runnable() {
				@Override public void run() {
					RaceLoadingDialogFragment loadingFragment =
						(RaceLoadingDialogFragment) getFragmentManager()
							.findFragmentByTag(RaceLoadingDialogFragment.TAG);
					if (loadingFragment != null) loadingFragment.dismiss();
					bus.post(new DisplayTurfsEvent());
					bus.post(new ToastEvent("New assets required, " +
						"please update the app to load the race."));
				}
			});
		} catch(OutOfMemoryError e) {
			Log.wtf(TAG, "Ran out of memory for race", e);
			Crashlytics.logException(e);
			handler.post(new Runnable() {
				@Override public void run() {
					RaceLoadingDialogFragment loadingFragment =
						(RaceLoadingDialogFragment) getFragmentManager()
							.findFragmentByTag(RaceLoadingDialogFragment.TAG);
					if (loadingFragment != null) loadingFragment.dismiss();
					configManager.putGraphicsSetting(GraphicsSettings
						.renderQualityToInt(GraphicsSettings.RenderQuality.VERY_LOW));
					bus.post(new ToastEvent("Device is too slow! We've lowered your " +
						"graphics settings, please try again."));
				}
			});
		}
	}

	/**
	 * Enters PRERACE, gives the balance bar and the straight action the bus and stats, starts the
	 * cut scene and the timer animation, and only then installs the touch listener. Touches before
	 * this point reach no action.
	 */
	@Subscribe
	public void onBeginRaceEvent(BeginRaceEvent ev) {
		state = State.PRERACE;
		// Wraps the setup in runOnUiThread so that the view work runs on the UI thread whichever
		// thread posted the event.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				balanceBar.setBus(bus);
				straightAction.setBus(bus);
				balanceBar.setStats(accountStore.getCurrentDriver().stats,
					currentCar.requiredStats, currentCarType.minimumStats);
				balanceBar.setRaceAudioHelper(raceAudioHelper);
				startCutScene();
				startUiAnimation();
				touchInput.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent ev) {
						// Returning false while paused means the down event is not consumed, so
						// the rest of that gesture is not delivered here.
						if (state == State.RACE_PAUSE) {
							return false;
						}
						final int action = MotionEventCompat.getActionMasked(ev);
						switch (action) {
							case MotionEvent.ACTION_DOWN:
								return onTouchDown(ev);
							// A cancelled gesture ends the same way as a lifted finger, so no
							// action is left half-held.
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP:
								return onTouchUp(ev);
							case MotionEvent.ACTION_MOVE:
								return onTouchMove(ev);
						}
						return false;
					}
				});
			}
		});
	}

	/**
	 * Records where the finger went down and which pointer id onTouchMove should follow with
	 * findPointerIndex.
	 */
	protected void saveTouchDown(MotionEvent ev) {
		final int pointerIndex = MotionEventCompat.getActionIndex(ev);
		final float x = MotionEventCompat.getX(ev, pointerIndex);
		final float y = MotionEventCompat.getY(ev, pointerIndex);
		mLastTouchX = x;
		mLastTouchY = y;
		mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
	}

	private float mLastTouchX;
	private float mLastTouchY;
	private int mActivePointerId;

	/**
	 * Checks in priority order: start a new drift, thaw a frozen drift when outside the end zone,
	 * or start a straight. If none of these applies, returning false lets the gesture go
	 * unconsumed.
	 */
	protected boolean onTouchDown(MotionEvent ev) {
		if (balanceBar.isAvailable()) {
			saveTouchDown(ev);
			startDrift();
			if (showDriftTouchHint && driftTouchView.isAvailable()) {
				driftTouchView.touchDown();
			}
			balanceBar.start();
		} else if (balanceBar.isRunning() && balanceBar.isFrozen() &&
			!scene.inPrepareEndActionZone()) {
			saveTouchDown(ev);
			balanceBar.thaw();
			if (showDriftTouchHint && driftTouchView.isAvailable()) {
				driftTouchView.touchDown();
			}
		} else if (straightAction.isAvailable()) {
			mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
			startStraight();
			if (showStraightTouchHint && straightTouchView.isAvailable()) {
				straightTouchView.touchDown();
			}
			straightAction.start();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Only a running drift reads movement. If the tracked pointer is no longer in the event,
	 * findPointerIndex returns -1 and the move is ignored, though it is still consumed.
	 */
	protected boolean onTouchMove(MotionEvent ev) {
		if (balanceBar.isRunning()) {
			final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
			if (pointerIndex != -1) {
				final float x = MotionEventCompat.getX(ev, pointerIndex);
				final float y = MotionEventCompat.getY(ev, pointerIndex);
				final float dx = x - mLastTouchX;
				// Horizontal movement is normalised by the fragment's width. For example, 108 px
				// on a 1080 px wide view gives 0.1.
				balanceBar.updateUserInput(dx / getView().getWidth());
				mLastTouchX = x;
				mLastTouchY = y;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Inside the end zone, a lift ends the drift, and a positive balance duration becomes a drift
	 * boost for user 1. Elsewhere, a lift freezes the drift, and a later touch can thaw it. A
	 * running straight ends on lift.
	 */
	protected boolean onTouchUp(MotionEvent ev) {
		if (balanceBar.isRunning() && scene.inPrepareEndActionZone()) {
			if (balanceBar.getBalanceDuration() > 0) {
				scene.activateBoost(1, RaceScene.BoostEvent.DRIFT,
					balanceBar.getBalanceDuration(), 0, RaceScene.ActionFeedback.UNKNOWN);
			}
			finishDrift();
			if (showDriftTouchHint) {
				driftTouchView.hide();
			}
			mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		} else if (balanceBar.isRunning()) {
			balanceBar.freeze();
			if (!showedTapAndSlideHint) {
				showFeedback(Feedback.TAP_AND_SLIDE);
				showedTapAndSlideHint = true;
			}
			if (showDriftTouchHint && !driftTouchView.isAvailable()) {
				driftTouchView.show();
			} else if (showDriftTouchHint && driftTouchView.isAvailable()) {
				driftTouchView.touchUp();
			}
			mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		} else if (straightAction.isRunning()) {
			if (showStraightTouchHint && straightTouchView.isAvailable()) {
				straightTouchView.hide();
			}
			finishStraight();
			mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Maps the scene's entry feedback to an audio category. PERFECT_ENTRY gives PERFECT,
	 * GOOD_ENTRY gives GOOD, and every other value gives POOR.
	 */
	protected RaceScene.ActionFeedback startDrift() {
		RaceScene.ActionFeedback feedback = scene.startDrift();
		showSectionFeedback(feedback);

		RaceAudioHelper.QualityCategory quality;
		switch (feedback) {
			case PERFECT_ENTRY:
				quality = RaceAudioHelper.QualityCategory.PERFECT;
				break;
			case GOOD_ENTRY:
				quality = RaceAudioHelper.QualityCategory.GOOD;
				break;
			default:
				quality = RaceAudioHelper.QualityCategory.POOR;
				break;
		}
		raceAudioHelper.startDrift(quality);
		return feedback;
	}

	/**
	 * Uses the same entry-to-audio mapping as startDrift, but for the straight sound.
	 */
	protected RaceScene.ActionFeedback startStraight() {
		RaceScene.ActionFeedback feedback = scene.startStraight();
		showSectionFeedback(feedback);

		RaceAudioHelper.QualityCategory quality;
		switch (feedback) {
			case PERFECT_ENTRY:
				quality = RaceAudioHelper.QualityCategory.PERFECT;
				break;
			case GOOD_ENTRY:
				quality = RaceAudioHelper.QualityCategory.GOOD;
				break;
			default:
				quality = RaceAudioHelper.QualityCategory.POOR;
				break;
		}
		raceAudioHelper.startStraight(quality);
		return feedback;
	}

	/**
	 * The taunt is skipped when the turf has no pre-race message or its progression is completed.
	 * Otherwise the scene stays paused until the taunt's continue action runs the scene and starts
	 * the countdown.
	 */
	protected void startCutScene() {
		scene.setPreCountdownCamera();

		if (turfType.preRaceMessage == null || (turfProgression != null &&
			turfProgression.isCompleted())) {
			completeCutScene();
		} else {
			int avatarType = turfType.owner.avatarType;
			int avatarId = turfType.owner.avatarId;
			pauseScene();
			opponentTauntView.setAvatar(avatarType, avatarId);
			opponentTauntView.start(turfType.owner.name, turfType.preRaceMessage,
				new Runnable() {
					@Override public void run() {
						bus.post(new StartAudioOneShotEvent(
							"Race_Prep_Opponent_Taunt_Continue_Click"));
						runScene(1.0f);
						completeCutScene();
					}
				});
		}
	}

	/**
	 * Filling raceCountdownDrawables here also tells handleResume that the countdown has begun.
	 */
	protected void completeCutScene() {
		raceCountdownDrawables = new Drawable[] {
			getResources().getDrawable(R.drawable.race_countdown_3),
			getResources().getDrawable(R.drawable.race_countdown_2),
			getResources().getDrawable(R.drawable.race_countdown_1),
			getResources().getDrawable(R.drawable.race_countdown_go)
		};
		handler.post(countDown);
		raceAudioHelper.startRaceCountdown();
	}

	protected void finishCutScene() {
		startRace();
	}

	protected void runScene() {
		runScene(1.0f);
	}

	/**
	 * isPaused is tracked even while the scene is still null, and the scene calls are skipped in
	 * that case.
	 */
	protected void runScene(float simulationSpeed) {
		isPaused = false;
		if (scene != null) {
			scene.setUpdating(true);
			scene.setSimulationSpeed(simulationSpeed);
		}
	}

	protected void pauseScene() {
		isPaused = true;
		if (scene != null) {
			scene.setUpdating(false);
		}
	}

	private void startUiAnimation() {
		ObjectAnimator timerAnimator = ObjectAnimator.ofFloat(timerContainer, "scaleX", 0f, 1f);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(timerAnimator);
		set.setDuration(750);
		set.setInterpolator(overshootInterpolator);
		set.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				timerContainer.setVisibility(View.VISIBLE);
			}
		});
		set.start();
	}

	/**
	 * The index is clamped to 3. Indices 0 to 2 beep, while index 3 is the go image, which gets
	 * its own beep in startRace and is hidden once its animation ends.
	 */
	private void showCountdownNumber(final int index) {
		final int finalIndex = Math.min(3, index);
		if (finalIndex < 3) {
			bus.post(new StartAudioOneShotEvent("Race_Countdown_Beep"));
		}
		AnimatorSet animator = new AnimatorSet();
		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				countdownView.setVisibility(View.VISIBLE);
				countdownView.setImageDrawable(raceCountdownDrawables[finalIndex]);
			}

			@Override public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (finalIndex == 3) {
					countdownView.setVisibility(View.INVISIBLE);
				}
			}
		});
		animator.playTogether(ObjectAnimator.ofFloat(countdownView, "scaleX", 0f, 1f),
			ObjectAnimator.ofFloat(countdownView, "scaleY", 0f, 1f));
		animator.setInterpolator(overshootInterpolator);
		animator.setDuration(1000);
		animator.start();
	}

	/**
	 * Sets RACE, flashes the screen, shows go, starts the simulation and starts the timer ticks.
	 */
	protected void startRace() {
		state = State.RACE;

		playRaceStartFlash();
		showCountdownNumber(countDownStage - 1);

		bus.post(new StartAudioOneShotEvent("Race_Go_Beep"));

		// startSimulation is queued on the surface view's render queue. The progress bars are
		// revealed through the handler only after the simulation has started.
		surfaceView.queueEvent(new Runnable() {
			@Override public void run() {
				scene.startSimulation();
				handler.post(new Runnable() {
					@Override public void run() {
						playerProgress.setVisibility(View.VISIBLE);
						enemyProgress.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		handler.post(timerUpdater);
	}

	/**
	 * Stops the timer and freezes it on the player's score in seconds. For example, 65432 ms shows
	 * as 65.432 s.
	 */
	@Subscribe
	public void onPlayerFinishedRaceEvent(PlayerFinishedRaceEvent ev) {
		handler.removeCallbacks(timerUpdater);
		playerFinishTimeSecs = ev.score / 1000.0f;
		timer.setText(Turf.getRaceDisplayTime(playerFinishTimeSecs));
		handler.post(new Runnable() {
			@Override public void run() {
				raceAudioHelper.raceFinish();
			}
		});
		// The race loop's win parameter and the animation sound follow the result.
		if (ev.playerWon) {
			bus.post(new SetAudioParameterEvent.ByName( "Race_Loop",
				AudioConstants.RACE_LOOP_WIN_PARAM, AudioConstants.RACE_LOOP_WIN_PARAM_WIN));
			bus.post(new StartAudioOneShotEvent("Race_Win_Anim"));
			showFeedback(Feedback.WIN);
		} else {
			bus.post(new SetAudioParameterEvent.ByName( "Race_Loop",
				AudioConstants.RACE_LOOP_WIN_PARAM, AudioConstants.RACE_LOOP_WIN_PARAM_LOSE));
			bus.post(new StartAudioOneShotEvent("Race_Lose_Anim"));
			showFeedback(Feedback.LOSE);
		}
		bus.post(new DisableOnResumeTutorialEvent(false));
	}

	/**
	 * Converts both times to seconds for the result screen, but sends the raw milliseconds to the
	 * client. The callback turns the reply into the RaceResultEvent that onRaceResultEvent
	 * handles.
	 */
	@Subscribe
	public void onRaceFinishedEvent(RaceFinishedEvent ev) {
		playerFinishTimeSecs = ev.time / 1000.0f;
		enemyFinishTimeSecs = ev.enemyTime / 1000.0f;
		// Clears every pending handler task, including the timer, before reporting.
		handler.removeCallbacksAndMessages(null);
		raceAudioHelper.teardown();
		// Averages the quality only when there were more than one action, so zero or one action
		// send 0. For example, a total of 2.4 over 3 actions sends 0.8.
		float actionQuality = 0;
		if (totalActions > 1) {
			actionQuality = overallQuality / totalActions;
		}
		// PVP results name the matched turf's id, while other formats name the turf type id.
		if (turfType.format == TurfType.Format.PVP) {
			stingrayClient.finishRace(
				turfType.cityId,
				pvpTurfState.id,
				currentCar.id,
				ev.time,
				ev.enemyTime,
				actionQuality,
				gson.toJson(ev.actionRecords),
				cbCreator.forEvent(RaceResultEvent.class, true));
		} else {
			stingrayClient.finishPveRace(
				turfType.cityId,
				turfTypeId,
				currentCar.id,
				ev.time,
				ev.enemyTime,
				actionQuality,
				gson.toJson(ev.actionRecords),
				cbCreator.forEvent(RaceResultEvent.class, true));
		}
	}

	@Subscribe
	public void onPrepareActionZoneEvent(PrepareActionZoneEvent ev) {
	}

	@Subscribe
	public void onActionsEvent(ActionsEvent ev) {
		// Any action still running is stopped before the next zone's actions are loaded.
		if (balanceBar.isRunning()) {
			balanceBar.stop();
		}
		if (straightAction.isRunning()) {
			straightAction.stop();
		}
		// type 0 is a corner, type 1 a straight
		if (ev.type == 0) {
			balanceBar.setUpcomingCorners(ev.actions);
		} else if (ev.type == 1) {
			// A straight zone uses only the first action in the array.
			straightAction.setUpcomingAction(ev.actions[0]);
		}
	}

	/**
	 * On entering a zone whose action has not started, the tap hint for that action is shown,
	 * provided its hint flag is set.
	 */
	@Subscribe
	public void onPastEnterActionZoneEvent(PastStartActionZoneEvent ev) {
		if (balanceBar.isAvailable() && showDriftTouchHint) {
			showFeedback(Feedback.TAP_AND_SLIDE);
			driftTouchView.show();
		} else if (straightAction.isAvailable() && showStraightTouchHint) {
			showFeedback(Feedback.TAP_AND_HOLD);
			straightTouchView.show();
		}
		scene.updateArrows(0);
	}

	/**
	 * Leaving the zone closes whatever is open. A drift that never started or is still running is
	 * scored through finishDrift. A straight that never started is marked missed and scored. A
	 * running straight is finished.
	 */
	@Subscribe
	public void onPastExitActionZoneEvent(PastExitActionZoneEvent ev) {
		if (balanceBar.isAvailable()) {
			finishDrift();
			if (showDriftTouchHint && driftTouchView.isAvailable()) {
				driftTouchView.hide();
			}
		} else if (balanceBar.isRunning()) {
			finishDrift();
			if (showDriftTouchHint && driftTouchView.isAvailable()) {
				driftTouchView.hide();
			}
			// Only a drift that was running also needs the charging effect and the target glow
			// switched off.
			scene.setPlayerCharging(false);
			scene.setPlayerTargetGlow(0f, 0f, 0f);
		} else if (straightAction.isAvailable()) {
			straightAction.miss();
			finishStraight();
			if (showStraightTouchHint && straightTouchView.isAvailable()) {
				straightTouchView.hide();
			}
			showFeedback(Feedback.MISS_STRAIGHT);
		} else if (straightAction.isRunning()) {
			if (showStraightTouchHint && straightTouchView.isAvailable()) {
				straightTouchView.hide();
			}
			finishStraight();
		}
	}

	@Subscribe
	public void onPrepareExitActionZoneEvent(PrepareExitActionZoneEvent ev) {
		// The drift hint is hidden early when the bar is frozen as the zone exit approaches.
		if (balanceBar.isRunning() && balanceBar.isFrozen() && showDriftTouchHint) {
			driftTouchView.hide();
		}
	}

	@Subscribe
	public void onRaceResultEvent(RaceResultEvent ev) {
		// On a server error the race screen is left for the turf list, and no result screen is
		// shown. The event is a GameStateEvent: AccountStore already toasts the server's reason,
		// so only an error without one is toasted here.
		if (ev.error != null) {
			if (apeUtility.getServerExceptionString(ev.error, null) == null) {
				bus.post(new ToastEvent(apeUtility.getServerExceptionString(ev.error)));
			}
			bus.post(new DisplayTurfsEvent());
		} else {
			// feedbackView is set to GONE rather than INVISIBLE, so showFeedback queues any later
			// message instead of showing it.
			playYellowFlash();
			feedbackView.setVisibility(View.GONE);
			// A PVP race passes the turf owner to the result screen; other races pass null.
			if (pvpTurfState != null) {
				getFragmentManager()
					.beginTransaction()
					.replace(viewContainerId,
						RaceResultFragment.newInstance(ev.raceResult,
							playerFinishTimeSecs, enemyFinishTimeSecs, currentCar, turfTypeId,
							pvpTurfState.owner), RaceResultFragment.TAG)
					.addToBackStack(null)
					.commit();
			} else {
				getFragmentManager()
					.beginTransaction()
					.replace(viewContainerId,
						RaceResultFragment.newInstance(ev.raceResult,
							playerFinishTimeSecs, enemyFinishTimeSecs, currentCar, turfTypeId, null),
						RaceResultFragment.TAG)
					.addToBackStack(null)
					.commit();
			}
			// The teardown runs on the surface view's queue. Layers are cleared first so the
			// renderer stops drawing the scene before it is released and nulled.
			surfaceView.queueEvent(new Runnable() {
				@Override public void run() {
					surfaceView.getRenderer().clearLayers();
					scene.freeMemory();
					scene.release();
					scene.clearActors();
					scene = null;
					System.gc();
				}
			});
			// The lost-turf tutorial task starts only when the turf was not won and the tutorial
			// state supplied a task.
			if (!ev.raceResult.winTurf && tutorialTurfLostTask != null) {
				bus.post(new StartTutorialTaskEvent(tutorialTurfLostTask));
			}
			City city = techTree.getCity(turfType.cityId);
			City.District district = city.districts.get(turfType.districtId);
			// In PVP districts the first PVP tutorial step is completed, and a won race also
			// starts its follow-up task.
			if (district.pvp) {
				bus.post(new CompleteTutorialTaskEvent("pvp_turf_1"));
				if (ev.raceResult.winRace) {
					bus.post(new StartTutorialTaskEvent("pvp_turf_1_win"));
				}
			}
		}
	}

	/**
	 * Brings the yellow overlay to 0.8 alpha in 50 ms, then fades it out over 300 ms.
	 */
	private void playYellowFlash() {
		AnimatorSet flashSet = new AnimatorSet();
		flashSet.playSequentially(
			ObjectAnimator.ofFloat(yellowFlash, "alpha", 0.8f).setDuration(50),
			ObjectAnimator.ofFloat(yellowFlash, "alpha", 0f).setDuration(300));
		flashSet.start();
	}

	/**
	 * A slower 400 ms rise and 400 ms fade of the same yellow overlay marks the start.
	 */
	private void playRaceStartFlash() {
		AnimatorSet flashSet = new AnimatorSet();
		flashSet.playSequentially(
			ObjectAnimator.ofFloat(yellowFlash, "alpha", 0.8f).setDuration(400),
			ObjectAnimator.ofFloat(yellowFlash, "alpha", 0f).setDuration(400));
		flashSet.start();
	}

	/**
	 * The same 50 ms and 300 ms flash, applied to the red overlay.
	 */
	private void playRedFlash() {
		AnimatorSet flashSet = new AnimatorSet();
		flashSet.playSequentially(
			ObjectAnimator.ofFloat(redFlash, "alpha", 0.8f).setDuration(50),
			ObjectAnimator.ofFloat(redFlash, "alpha", 0f).setDuration(300));
		flashSet.start();
	}

	/**
	 * The bands are below 0.7 for poor, below 0.8 for good, and below 1.0 for great; 1.0 and above
	 * is perfect.
	 */
	private void finishRev(float quality) {
		if (quality < 0.7) {
			showFeedback(Feedback.REV_POOR);
		} else if (quality < 0.8) {
			showFeedback(Feedback.REV_GOOD);
		} else if (quality < 1.0f) {
			showFeedback(Feedback.REV_GREAT);
		} else {
			showFeedback(Feedback.REV_PERFECT);
		}
	}

	/**
	 * Scores a drift as 70% balance quality plus 30% timing quality. For example, 0.9 and 0.6 give
	 * 0.63 + 0.18 = 0.81, which shows DRIFT_GREAT with GOOD audio. The score is added to the
	 * running average, and a score of exactly 0 adds a NO_ACTION boost for user 1.
	 */
	protected RaceScene.ActionFeedback finishDrift() {
		RaceScene.ActionFeedback feedback = scene.finishDrift();
		showedTapAndSlideHint = false;
		showSectionFeedback(feedback);
		balanceBar.stop();
		float quality = balanceBar.getBalanceQuality() * 0.7f +
			scene.getTimingQuality() * 0.3f;
		// A NaN from either quality counts as 0, so it neither spoils the running sum nor skips
		// the penalty.
		if (Float.isNaN(quality)) {
			quality = 0.0f;
		}
		overallQuality += quality;
		totalActions += 1;
		RaceAudioHelper.QualityCategory audioQuality;
		if (quality < 0.5) {
			if (quality == 0 && turfType.cityId != 3) { // no penalty boost in city 3
				scene.activateBoost(
					1,
					RaceScene.BoostEvent.NO_ACTION,
					1.0f,
					0,
					RaceScene.ActionFeedback.UNKNOWN);
			}
			showFeedback(Feedback.DRIFT_POOR);
			audioQuality = RaceAudioHelper.QualityCategory.POOR;
		} else if (quality < 0.75) {
			showFeedback(Feedback.DRIFT_GOOD);
			audioQuality = RaceAudioHelper.QualityCategory.GOOD;
		} else if (quality < 0.93) {
			showFeedback(Feedback.DRIFT_GREAT);
			audioQuality = RaceAudioHelper.QualityCategory.GOOD;
		} else {
			showFeedback(Feedback.DRIFT_PERFECT);
			audioQuality = RaceAudioHelper.QualityCategory.PERFECT;
		}
		raceAudioHelper.finishDrift(audioQuality);
		return feedback;
	}

	/**
	 * Scores a straight by timing quality alone. The bands are below 0.25 for poor, below 0.75 for
	 * good, and below 1.0 for great, with 1.0 and above perfect; great shares GOOD audio. A score
	 * of exactly 0 adds the same NO_ACTION boost as finishDrift.
	 */
	protected RaceScene.ActionFeedback finishStraight() {
		RaceScene.ActionFeedback feedback = scene.finishStraight();
		showSectionFeedback(feedback);
		straightAction.stop();
		float quality = scene.getTimingQuality();
		overallQuality += quality;
		totalActions += 1;
		RaceAudioHelper.QualityCategory audioQualityCategory;
		if (quality < 0.25) {
			if (quality == 0 && turfType.cityId != 3) { // no penalty boost in city 3
				scene.activateBoost(
					1,
					RaceScene.BoostEvent.NO_ACTION,
					1.0f,
					0,
					RaceScene.ActionFeedback.UNKNOWN);
			}
			showFeedback(Feedback.STRAIGHT_POOR);
			audioQualityCategory = RaceAudioHelper.QualityCategory.POOR;
		} else if (quality < 0.75) {
			showFeedback(Feedback.STRAIGHT_GOOD);
			audioQualityCategory = RaceAudioHelper.QualityCategory.GOOD;
		} else if (quality < 1.0) {
			showFeedback(Feedback.STRAIGHT_GREAT);
			audioQualityCategory = RaceAudioHelper.QualityCategory.GOOD;
		} else {
			showFeedback(Feedback.STRAIGHT_PERFECT);
			audioQualityCategory = RaceAudioHelper.QualityCategory.PERFECT;
		}
		raceAudioHelper.finishStraight(audioQualityCategory);
		return feedback;
	}

	/**
	 * Any feedback value not listed keeps the previous image but still plays the animation. The
	 * image scales in over 400 ms, scales out over 400 ms starting 500 ms after that, then hides.
	 */
	private void showSectionFeedback(RaceScene.ActionFeedback feedback) {
		switch (feedback) {
			case PERFECT_ENTRY:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_perfect_entry));
				break;
			case GOOD_ENTRY:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_good_entry));
				break;
			case EARLY_ENTRY:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_early_entry));
				break;
			case LATE_ENTRY:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_late_entry));
				break;
			case MISSED_ENTRY:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_missed_entry));
				break;
			case PERFECT_EXIT:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_perfect_exit));
				break;
			case GOOD_EXIT:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_good_exit));
				break;
			case EARLY_EXIT:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_early_exit));
				break;
			case LATE_EXIT:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_late_exit));
				break;
			case MISSED_EXIT:
				sectionFeedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_section_feedback_missed_exit));
				break;
			default:
				break;
		}
		sectionFeedbackView.setVisibility(View.VISIBLE);
		final AnimatorSet setIn = new AnimatorSet();
		ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(sectionFeedbackView,
			"scaleX", 0f, 1f);
		ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(sectionFeedbackView,
			"scaleY", 0f, 1f);
		setIn.playTogether(scaleXIn, scaleYIn);
		setIn.setDuration(400);
		setIn.setInterpolator(overshootInterpolator);
		final AnimatorSet setOut = new AnimatorSet();
		ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(sectionFeedbackView,
			"scaleX", 1f, 0f);
		ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(sectionFeedbackView,
			"scaleY", 1f, 0f);
		setOut.playTogether(scaleYOut, scaleXOut);
		setOut.setDuration(400);
		setOut.setStartDelay(500);
		setIn.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				setOut.start();
			}
		});
		setOut.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				sectionFeedbackView.setVisibility(View.INVISIBLE);
			}
		});
		setIn.start();
	}

	/**
	 * Plays one message: it scales in over 400 ms, waits 600 ms, then shrinks and fades over 200
	 * ms. The next queued message follows, or the view is hidden when the queue is empty. If the
	 * fragment is detached, the chain stops and the queue stays as it is.
	 */
	private void displayFeedback(Feedback feedback) {
		if (!isAdded()) {
			return;
		}
		switch (feedback) {
			case WIN:
				feedbackView.setImageDrawable(getResources().getDrawable(R.drawable.race_win));
				break;
			case LOSE:
				feedbackView.setImageDrawable(getResources().getDrawable(R.drawable.race_lose));
				break;
			case TAP_AND_SLIDE:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_tap_and_slide));
				break;
			case TAP_AND_HOLD:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_tap_and_hold));
				break;
			case MISS_DRIFT:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_miss_drift));
				break;
			case MISS_STRAIGHT:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_miss_straight));
				break;
			case REV_POOR:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_poor_start));
				break;
			case REV_GOOD:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_good_start));
				break;
			case REV_GREAT:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_great_start));
				break;
			case REV_PERFECT:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_perfect_start));
				break;
			case STRAIGHT_POOR:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_poor_straight));
				break;
			case STRAIGHT_GOOD:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_good_straight));
				break;
			case STRAIGHT_GREAT:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_great_straight));
				break;
			case STRAIGHT_PERFECT:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_perfect_straight));
				break;
			case DRIFT_POOR:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_poor_drift));
				break;
			case DRIFT_GOOD:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_good_drift));
				break;
			case DRIFT_GREAT:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_great_drift));
				break;
			case DRIFT_PERFECT:
				feedbackView.setImageDrawable(
					getResources().getDrawable(R.drawable.race_perfect_drift));
				break;
		}
		feedbackView.setVisibility(View.VISIBLE);
		final AnimatorSet setIn = new AnimatorSet();
		ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(feedbackView, "scaleX", 0f, 1f);
		ObjectAnimator scaleYIn = ObjectAnimator.ofFloat(feedbackView, "scaleY", 0f, 1f);
		setIn.playTogether(scaleXIn, scaleYIn);
		setIn.setDuration(400);
		setIn.setInterpolator(overshootInterpolator);
		final AnimatorSet setOut = new AnimatorSet();
		ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(feedbackView, "scaleX", 1f, 0f);
		ObjectAnimator scaleYOut = ObjectAnimator.ofFloat(feedbackView, "scaleY", 1f, 0f);
		ObjectAnimator alphaOut = ObjectAnimator.ofFloat(feedbackView, "alpha", 1f, 0f);
		setOut.playTogether(scaleYOut, scaleXOut, alphaOut);
		setOut.setDuration(200);
		setOut.setStartDelay(600);
		setIn.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationStart(Animator animation) {
				// The alpha is reset to 1 because the previous message's exit animation left it at
				// 0.
				ViewHelper.setAlpha(feedbackView, 1);
			}

			@Override public void onAnimationEnd(Animator animation) {
				setOut.start();
			}
		});
		setOut.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				Feedback next = feedbackQueue.poll();
				if (next == null) {
					feedbackView.setVisibility(View.INVISIBLE);
				} else {
					displayFeedback(next);
				}
			}
		});
		setIn.start();
	}

	/**
	 * Only an INVISIBLE view counts as idle. While it is VISIBLE or GONE, the message is queued.
	 */
	private void showFeedback(Feedback feedback) {
		if (feedbackView.getVisibility() == View.INVISIBLE) {
			displayFeedback(feedback);
		} else {
			feedbackQueue.add(feedback);
		}
	}

	/**
	 * RaceLoadedEvent is posted through the handler rather than directly from loadModel.
	 */
	protected void notifyLoaded() {
		handler.post(new Runnable() {
			@Override public void run() {
				bus.post(new RaceLoadedEvent());
			}
		});
	}
}
