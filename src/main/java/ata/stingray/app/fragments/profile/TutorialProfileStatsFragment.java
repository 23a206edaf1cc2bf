/*
 * Runs a step-by-step stat-training tutorial on the driver profile screen. On resume it reads an
 * order list of stat names and an add map of target amounts from the train_driver task, and
 * setupTutorialState then picks the stat at currentIndex and shows its arrows. consumeStat and
 * returnStat refuse moves on other bars or past the target, and each accepted move calls
 * updateTutorialState, which advances once the bar's added amount matches. Stat upgrades stay
 * locked until every step is done.
 */
package ata.stingray.app.fragments.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ata.stingray.R;
import ata.stingray.core.events.client.BankAccountEvent;
import ata.stingray.core.events.client.DisplayFloatingNPCEvent;
import ata.stingray.core.events.client.DisplayNPCDialogEvent;
import ata.stingray.core.events.client.DriversEvent;
import ata.stingray.core.events.client.HideFloatingNPCEvent;
import ata.stingray.core.events.client.StartTutorialTaskEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.resources.techtree.TutorialTask;
import ata.stingray.core.tutorial.TutorialArrowAnimator;
import ata.stingray.core.tutorial.TutorialManager;
import ata.stingray.widget.ProfileDriverStatsBarView;

import butterknife.InjectView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class TutorialProfileStatsFragment extends ProfileStatsFragment {

	public static final String TAG = TutorialProfileStatsFragment.class.getCanonicalName();
	
	@Inject TutorialManager tutorialManager;
	
	@InjectView(R.id.profile_stats_accept_tutorial_arrow) ImageView acceptTutorialArrow;
	private TutorialArrowAnimator acceptArrowAnimator;
	
	@InjectView(R.id.profile_stats_speed_up_tutorial_arrow) ImageView speedUpTutorialArrow;
	private TutorialArrowAnimator speedUpArrowAnimator;
	
	/**
	 * Index into order of the step being taught; onResume does not reset it, so a resumed instance
	 * continues from the same step.
	 */
	private int currentIndex = 0;
	/**
	 * currentStat stays null until a step is set up, and while it is null consumeStat and
	 * returnStat pass straight to the parent.
	 */
	private int currentStatNeeded = 0;
	private String currentStat;
	private ProfileDriverStatsBarView currentStatBar;
	
	private JsonArray order = new JsonArray();
	private JsonObject add = null;

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
			
	}
	
	@Override
	public void onResume() {
		// Both animators are built before setupTutorialState uses acceptArrowAnimator; onPause
		// cleans them up and nulls them, so each resume creates fresh ones.
		acceptArrowAnimator = new TutorialArrowAnimator(acceptTutorialArrow);
		acceptArrowAnimator.setDirection(TutorialArrowAnimator.Direction.EAST);
		speedUpArrowAnimator = new TutorialArrowAnimator(speedUpTutorialArrow);
		super.onResume();
		
		tutorialManager.removeCompletedTask("add_steering_stats");
		tutorialManager.removeCompletedTask("add_throttle_stats");
		tutorialManager.removeCompletedTask("add_braking_stats");
		tutorialManager.removeCompletedTask("add_focus_stats");
		
		// setup tutorial
		TutorialTask task = tutorialManager.getTutorialTask("train_driver");
		// With no task or no action data, no step is set up and stat moves stay unrestricted.
		if(task != null && task.actions != null && task.actions.data != null) {
			JsonElement orderData = task.actions.data.get("order");
			if(orderData != null) {
				order = orderData.getAsJsonArray();
			}
			
			JsonElement addData = task.actions.data.get("add");
			if(addData != null) {
				add = addData.getAsJsonObject();
			}
			
			setupTutorialState();
		}
		
		TutorialTask floating = tutorialManager.getTutorialTask("train_driver_floating");
		// The floating helper appears only while train_driver is incomplete; onTutorialStateEvent
		// hides it once the task completes.
		if(floating != null && !tutorialManager.isTaskCompleted("train_driver")) {
			bus.post(new DisplayFloatingNPCEvent(floating.title, floating.message));
		}
	}
	
	@Override
	public void onPause() {
		bus.post(new HideFloatingNPCEvent());
		super.onPause();
		acceptArrowAnimator.cleanup();
		acceptArrowAnimator = null;
		speedUpArrowAnimator.cleanup();
		speedUpArrowAnimator = null;
	}
	
	@Override
	@Subscribe
	public void onBankAccountEvent(BankAccountEvent ac){
		super.onBankAccountEvent(ac);
	}
	
	@Override
	@Subscribe
	public void onDriverUpdate(DriversEvent drivers){
		super.onDriverUpdate(drivers);
	}
	
	@Override
	public boolean consumeStat(ProfileDriverStatsBarView box) {
		if(currentStat != null) {
			// A consume is allowed only on the current bar and only while its added amount is
			// below the target; with a target of 2, a third consume there is refused.
			if(currentStatBar != box || currentStatBar.getStatAdditional() >= currentStatNeeded) {
				return false;
			}
		} 
		
		return super.consumeStat(box);
	}
	
	@Override
	public boolean returnStat(ProfileDriverStatsBarView box) {
		if(currentStat != null) {
			// A return is the mirror case: only on the current bar and only while its added amount
			// is above the target, so overshoot can be undone but the amount cannot drop below the
			// target.
			if(currentStatBar != box || currentStatBar.getStatAdditional() <= currentStatNeeded) {
				return false;
			} 
		}
		
		return super.returnStat(box);
	}
	
	@Override
	public boolean canProvide() {
		return super.canProvide();
	}
	
	@Override
	public void onConsumeStat(ProfileDriverStatsBarView box) {
		super.onConsumeStat(box);
		
		updateTutorialState();
	}
	
	@Override
	public void onReturnStat(ProfileDriverStatsBarView box) {
		super.onReturnStat(box);
		
		updateTutorialState();
	}
	
	/**
	 * Hides every arrow first, then either sets up the step at currentIndex or, once all steps are
	 * done, shows the accept arrow.
	 */
	private void setupTutorialState() {	
		if(acceptArrowAnimator != null) {
			acceptArrowAnimator.showArrow(false);
		}
		
		ProfileDriverStatsBarView[] boxes = new ProfileDriverStatsBarView[] {
			steeringBox,
			throttleBox,
			brakeBox,
			focusBox
		};
		
		for(ProfileDriverStatsBarView box : boxes) {
			box.showAddArrow(false);
			box.showMinusArrow(false);
		}
		
		// Example: order ["steering","throttle"] and add {"steering":2,"throttle":1}. Index 0
		// gives the steering bar with a target of 2; when it reaches 2, index 1 gives throttle
		// with a target of 1; index 2 then equals the size, so the accept arrow appears.
		if(order.size() > currentIndex) {
			currentStat = order.get(currentIndex).getAsString();
			currentStatNeeded = add.get(currentStat).getAsInt();
			if("steering".equals(currentStat)) {
				currentStatBar = steeringBox;
			} else if("throttle".equals(currentStat)) {
				currentStatBar = throttleBox;
			} else if("braking".equals(currentStat)) {
				currentStatBar = brakeBox;
			} else if("focus".equals(currentStat)) {
				currentStatBar = focusBox;
			}
			
			bus.post(new StartTutorialTaskEvent("add_" + currentStat + "_stats"));
			// Checking straight away means a bar that already meets its target moves on at once,
			// recursing through setupTutorialState.
			updateTutorialState();
		} else {			
			if(acceptArrowAnimator != null) {
				acceptArrowAnimator.showArrow(true);
			}
		}
	}
	
	private void updateTutorialState() {
		if(currentStatBar != null) {
			int add = currentStatBar.getStatAdditional();
			if(add == currentStatNeeded) {
				currentStatBar.showAddArrow(false);
				currentStatBar.showMinusArrow(false);
				currentIndex++;
				setupTutorialState();
			} else if(add < currentStatNeeded) {
				currentStatBar.showAddArrow(true);
			} else {
				currentStatBar.showMinusArrow(true);
			}
		}
	}
	
	@Subscribe
	public void onTutorialStateEvent(TutorialStateEvent ev) {
		if(ev.getFirstActionBoolData("highlight_profile_stats_speed_up")) {
			speedUpArrowAnimator.showArrow(true);
		} else {
			speedUpArrowAnimator.showArrow(false);
		}
		
		if(tutorialManager.isTaskCompleted("train_driver")) {
			bus.post(new HideFloatingNPCEvent());
		}
	}
	
	@Override
	protected void onUpgradeStatsBtn() {
		// While currentIndex is below the order size, the upgrade is replaced by a locked-tutorial
		// dialog.
		if(currentIndex < order.size()) {
			bus.post(new DisplayNPCDialogEvent.Builder(getString(R.string.tutorial_locked_title),
				getString(R.string.tutorial_locked_message), "OK").build());
		} else {
			super.onUpgradeStatsBtn();
		}
	}
}
