/*
 * Tracks which tutorial tasks the player has started and completed, saves that state to a JSON
 * asset, and drives the tutorial from bus events. Task definitions come from the tech tree, and a
 * lazily built name-to-id map lets events refer to tasks by name. Starting a task runs its action
 * specs through TutorialActionExecutor and shows an NPC dialog whose dismissal can chain the next
 * task. Completing one updates the local state, reports the stage to the server, and starts the
 * next task. resume loads state and registers on the bus, and pause undoes both.
 */
package ata.stingray.core.tutorial;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.clients.ApeClient;
import ata.apekit.resources.SetTutorialStageEvent;
import ata.apekit.resources.User;
import ata.apekit.util.CallbackCreator;
import ata.stingray.core.StingrayAssetManager;
import ata.stingray.core.StingrayTechTree;
import ata.stingray.core.clients.StingrayClient;
import ata.stingray.core.events.client.CompleteTutorialTaskEvent;
import ata.stingray.core.events.client.DisplayNPCDialogEvent;
import ata.stingray.core.events.client.StartTutorialTaskEvent;
import ata.stingray.core.events.client.TutorialStateEvent;
import ata.stingray.core.events.client.UnlockResourcesEvent;
import ata.stingray.core.events.client.UserEvent;
import ata.stingray.core.events.server.UnlockedResourcesEvent;
import ata.stingray.core.resources.techtree.TutorialTask;
import ata.stingray.core.services.DateManager;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.Nullable;

@Singleton
public class TutorialManager {
	public static final String TAG = TutorialManager.class.getCanonicalName();
	
	private static final String INITIAL_TASK = "intro_1";
	private static final String TUTORIAL_TASKS_FILENAME = "tutorial_tasks.json";
	
	StingrayAssetManager stingrayAssetManager;
	Bus bus;
	StingrayTechTree techTree;
	DateManager dateManager;
	ApeClient apeClient;
	StingrayClient stingrayClient;
	CallbackCreator cbCreator;
	TutorialProgressionManager progressionManager;
	
	/**
	 * Replaced wholesale by loadTutorialTasks and resetTutorialTasks; its startedTasks and
	 * completedTasks hold task ids, and a task id moves from started to completed.
	 */
	private TutorialTasks tutorialTasks = new TutorialTasks();
	/**
	 * Null until first use and set back to null in pause, so each resume rebuilds it from the
	 * current tech tree.
	 */
	private Map<String, Integer> tutorialTaskNameMap;
	/**
	 * Unlike the name map, this map and the track are never cleared, so each is built once per
	 * manager instance.
	 */
	private Map<Integer, Integer> tutorialNextTaskIdMap;
	private ArrayList<String> tutorialTrack;
	private User currentUser;
	private Handler handler = new Handler();
	/**
	 * Read only in resume; set through DisableOnResumeTutorialEvent.
	 */
	private boolean disableOnResumeTutorial;

	@Inject
	public TutorialManager(
			StingrayAssetManager stingrayAssetManager,
			Bus bus,
			StingrayTechTree techTree,
			DateManager dateManager,
			ApeClient apeClient,
			StingrayClient stingrayClient,
			CallbackCreator cbCreator) {
		this.stingrayAssetManager = stingrayAssetManager;
		this.bus = bus;
		this.techTree = techTree;
		this.dateManager = dateManager;
		this.apeClient = apeClient;
		this.stingrayClient = stingrayClient;
		this.cbCreator = cbCreator;
		
		progressionManager = new TutorialProgressionManager(bus, this, techTree, dateManager);
	}
	
	@Subscribe
	public void onDisableOnResumeTutorial(DisableOnResumeTutorialEvent ev) {
		disableOnResumeTutorial = ev.disable;
	}
	
	@Subscribe
	public void onUserEvent(UserEvent ev) {
		// Null users are ignored, so the last known user still fills the $(username) placeholder.
		if (ev.user != null) {
			currentUser = ev.user;
		}
	}

	/**
	 * Otto calls this when a TutorialStateEvent subscriber registers, and the class also posts it
	 * after every state change. Started ids are resolved to task objects, while completed tasks go
	 * out as ids.
	 */
	@Produce
	public TutorialStateEvent producesTutorialTasks() {
		ArrayList<TutorialTask> currentTutorialTasks = new ArrayList<TutorialTask>();
		for (int taskId : tutorialTasks.startedTasks) {
			currentTutorialTasks.add(techTree.getTutorialTask(taskId));
		}

		return new TutorialStateEvent(currentTutorialTasks, tutorialTasks.completedTasks);
	}

	@Subscribe
	public void startTask(StartTutorialTaskEvent ev) {
		// Must run first because getTutorialTask reads the map without building it.
		updateTutorialTaskNameMap();
		final TutorialTask tutorialTask = getTutorialTask(ev.tutorialTaskName);
		
		if (tutorialTask != null) {
			// Mark task as started
			boolean justStartedTask = false;
			// A task starts only once; a one-off task skips the started state and is completed at
			// once.
			if (!isTaskCompleted(tutorialTask.id) && !isTaskStarted(tutorialTask.id)) {				
				if (tutorialTask.oneOff) {
					completeTaskInternal(tutorialTask);
				} else {
					tutorialTasks.startedTasks.add(tutorialTask.id);
					saveTutorialTasks();
					bus.post(producesTutorialTasks());
				}
				justStartedTask = true;
			}
			
			// A forced reminder replays the prompt of a task that was already started but not
			// completed, for example on resume.
			if (justStartedTask || (ev.forceReminder && !isTaskCompleted(tutorialTask.id))) {
				// Execute event immediately
				if (tutorialTask.actions != null && tutorialTask.actions.prePromptEvent != null) {
					(new TutorialActionExecutor(bus, tutorialTask.actions.prePromptEvent)).execute();
				}
				
				// Passing oneOff as promptNextTask makes a one-off task, already complete here,
				// chain its successor after the dialog instead of through completeTask.
				executeTutorialTask(tutorialTask, tutorialTask.oneOff);
			}
		}
	}
	
	@Subscribe
	public void completeTask(final CompleteTutorialTaskEvent ev) {
		// Unknown names yield null and the event is ignored; the pre-complete action below runs
		// even when completion itself is skipped.
		updateTutorialTaskNameMap();
		final TutorialTask tutorialTask = getTutorialTask(ev.tutorialTaskName);
		if (tutorialTask != null) {
			// Execute pre-complete action
			if (tutorialTask.actions != null && tutorialTask.actions.preCompleteEvent != null) {
				(new TutorialActionExecutor(bus, tutorialTask.actions.preCompleteEvent)).execute();
			}

			// isSilent forces completion even for a task never started or already done, and also
			// suppresses chaining the next task.
			if ((isTaskStarted(tutorialTask.id) && !isTaskCompleted(tutorialTask.id)) || ev.isSilent) {
				completeTaskInternal(tutorialTask);
				
				Runnable postCompleteAction = new Runnable() {
					@Override
					public void run() {
						// Execute post-complete action
						if (tutorialTask.actions != null && tutorialTask.actions.postCompleteEvent != null) {
							(new TutorialActionExecutor(bus, tutorialTask.actions.postCompleteEvent)).execute();
						}

						// Start the next task
						if (tutorialTask.nextTaskId > 0 && !ev.isSilent) {
							TutorialTask nextTask = techTree.getTutorialTask(tutorialTask.nextTaskId);
							// Example: if task A names B as its next task but B is already
							// completed, the track search below picks the first incomplete task
							// instead.
							if (nextTask != null && !isTaskCompleted(nextTask.name)) {
								bus.post(new StartTutorialTaskEvent(nextTask.name));
							} else {
							    /*
							     *  Next task is missing or has already been completed,
							     *  therefore find the next incomplete task in the tutorial track
							     */
								String nextTaskName = getNextTask();
								// When every track task is complete, the name is null, and
								// startTask finds no task for it and does nothing.
								bus.post(new StartTutorialTaskEvent(nextTaskName));
							}
						}
					}
				};
				
				if (tutorialTask.actions != null && tutorialTask.actions.postCompleteEventDelay > 0) {
					// Delays are in milliseconds; pause clears the handler, so a pending
					// post-complete step is dropped if the manager pauses first.
					handler.postDelayed(postCompleteAction, tutorialTask.actions.postCompleteEventDelay);
				} else {
					postCompleteAction.run();
				}
			}
		}
	}

	/**
	 * Saves, publishes the new state, then reports the stage to the server with a callback created
	 * for SetTutorialStageEvent.
	 */
	private void completeTaskInternal(TutorialTask tutorialTask) {
		// Complete task in the local and remote state
		tutorialTasks.startedTasks.remove(tutorialTask.id);
		tutorialTasks.completedTasks.add(tutorialTask.id);
		saveTutorialTasks();
		
		// Notify that there is a change in tutorial task state
		bus.post(producesTutorialTasks());
		
		// Inform server
		apeClient.setTutorialStage(tutorialTask.id, cbCreator.forEvent(SetTutorialStageEvent.class));
	}
	
	private void updateTutorialTaskNameMap() {
		// Cache name -> id mapping
		if (tutorialTaskNameMap == null) {
			tutorialTaskNameMap = new HashMap<String, Integer>();
			Collection<TutorialTask> tasks = techTree.getTutorialTasks().values();
			for (TutorialTask task: tasks) {
				// If two tasks share a name, the one iterated later wins.
				tutorialTaskNameMap.put(task.name, task.id);
			}
		}
	}

	/**
	 * Names missing from the tech tree report false, as do ids that were never completed.
	 */
	public boolean isTaskCompleted(String tutorialTaskName) {
		updateTutorialTaskNameMap();
		
		boolean isCompleted = false;
		if (tutorialTaskNameMap.containsKey(tutorialTaskName)) {
			int id = tutorialTaskNameMap.get(tutorialTaskName);
			isCompleted = isTaskCompleted(id);
		}
		
		return isCompleted;
	}

	private boolean isTaskCompleted(int tutorialTaskId) {
		return tutorialTasks.completedTasks.contains(tutorialTaskId);
	}

	public boolean isTaskStarted(String tutorialTaskName) {
		updateTutorialTaskNameMap();

		boolean isStarted = false;
		if (tutorialTaskNameMap.containsKey(tutorialTaskName)) {
			int id = tutorialTaskNameMap.get(tutorialTaskName);
			isStarted = isTaskStarted(id);
		}

		return isStarted;
	}

	private boolean isTaskStarted(int tutorialTaskId) {
		return tutorialTasks.startedTasks.contains(tutorialTaskId);
	}

	public void removeCompletedTask(String tutorialTaskName) {
		updateTutorialTaskNameMap();
		if (tutorialTaskNameMap.containsKey(tutorialTaskName)) {
			// The change stays in memory until the next save and is not published on the bus.
			tutorialTasks.completedTasks.remove(tutorialTaskNameMap.get(tutorialTaskName));
		}
	}
	
	/**
	 * Loading comes before registering, so the producer that Otto invokes at registration reports
	 * the loaded state rather than the previous one.
	 */
	public void resume() {
		// Restore state of tutorial
		loadTutorialTasks();
		
		// Listen for new tutorial events
		bus.register(this);
		
		// Listen for tutorial progression events
		progressionManager.resume();

		// Start next incomplete task in the tutorial track
		// (Unless tutorial progression has been disabled)
		if (!disableOnResumeTutorial) {
			String nextTask = getNextTask();
			if (nextTask != null) {
				// forceReminder is set so that a task left started but unfinished shows its prompt
				// again.
				startTask(new StartTutorialTaskEvent(nextTask, true));
			}
		}
	}
	
	public void pause() {
		progressionManager.pause();
		bus.unregister(this);
		saveTutorialTasks();
		// Dropping the map and the pending handler callbacks means delayed prompts and actions
		// from before the pause never fire.
		tutorialTaskNameMap = null;
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * nextPrompt runs right away when the task has no text, or as the dialog's action otherwise;
	 * it fires the post-prompt action and, when promptNextTask is set, starts the next task.
	 */
	private void executeTutorialTask(final TutorialTask tutorialTask, final boolean promptNextTask) {
		// If a base message is defined for this tutorial task, display a message
		Runnable nextPrompt = new Runnable() {
			@Override
			public void run() {
				// Execute action which comes after the dialog is closed
				if (tutorialTask.actions != null && tutorialTask.actions.postPromptEvent != null) {
					if (tutorialTask.actions.postPromptEventDelay > 0) {
						// Delay event handling
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								(new TutorialActionExecutor(bus, tutorialTask.actions.postPromptEvent)).execute();
							}
						}, tutorialTask.actions.postPromptEventDelay);
					} else {
						// Run action immediately
						(new TutorialActionExecutor(bus, tutorialTask.actions.postPromptEvent)).execute();
					}
				}
				
				// Prompt next task
				if (promptNextTask) {
					final TutorialTask nextTask = techTree.getTutorialTask(tutorialTask.nextTaskId);
					if (nextTask != null) {
						// The chaining delay reuses postCompleteEventDelay, matching the delay
						// completeTask applies before starting the next task.
						if (tutorialTask.actions != null && tutorialTask.actions.postCompleteEventDelay > 0) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									bus.post(new StartTutorialTaskEvent(nextTask.name));
								}	
							}, tutorialTask.actions.postCompleteEventDelay);
						} else {
							bus.post(new StartTutorialTaskEvent(nextTask.name));
						}
					}
				}
			}
		};

		// A dialog needs both a title and a message; if either is empty, the follow-up steps run
		// immediately.
		if (TextUtils.isEmpty(tutorialTask.title) || TextUtils.isEmpty(tutorialTask.message)) {
			// If text is absent, then skip posting the dialog
			nextPrompt.run();
		} else {
			// Substitute the username placeholder
			String message = tutorialTask.message;
			if (currentUser != null) {
				// Replaces every occurrence; without a known user the placeholder is left as
				// written.
				message = message.replace("$(username)", currentUser.username);
			}
			
			// Create listener to trigger tutorial event and (optionally) the next event
			DisplayNPCDialogEvent.Builder builder = new DisplayNPCDialogEvent.Builder(tutorialTask.title, message, "OK")
					.forceAction(true).action(nextPrompt);
			if (tutorialTask.actions != null) {
				builder = builder.enqueuePriority(tutorialTask.actions.promptMessagePriority);
			}
			final DisplayNPCDialogEvent ev = builder.build();
			
			if (tutorialTask.actions != null && tutorialTask.actions.promptMessageDelay > 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						bus.post(ev);
					}
				}, tutorialTask.actions.promptMessageDelay);
			} else {
				bus.post(ev);
			}
		}
	}

	/**
	 * Reads tutorialTaskNameMap without building it, so updateTutorialTaskNameMap must have run
	 * since the last pause.
	 */
	@Nullable
	public TutorialTask getTutorialTask(String tutorialTaskName) {
		Integer tutorialTaskId = tutorialTaskNameMap.get(tutorialTaskName);
		if (tutorialTaskId == null) {
			return null;
		} else {
			return techTree.getTutorialTask(tutorialTaskId);
		}
	}
	
	private void updateTutorialNextTaskIdMap() {
		// Cache id -> nextId mapping
		if (tutorialNextTaskIdMap == null) {
			tutorialNextTaskIdMap = new HashMap<Integer, Integer>();
			Collection<TutorialTask> tasks = techTree.getTutorialTasks().values();
			for (TutorialTask task: tasks) {
				tutorialNextTaskIdMap.put(task.id, task.nextTaskId);
			}
		}
	}
	
	/**
	 * Follows nextTaskId links from INITIAL_TASK; example: intro_1 pointing to id 2, which points
	 * to 0, gives a two-name track, and a missing next task also ends the walk.
	 */
	private void buildTutorialTrack() {
		if (tutorialTrack == null) {
			tutorialTrack = new ArrayList<String>();
			updateTutorialTaskNameMap();
			updateTutorialNextTaskIdMap();
			
			// Build tutorial track based off the initial task
			TutorialTask task = getTutorialTask(INITIAL_TASK);
			
			if (task != null) {
				tutorialTrack.add(task.name);
				while(task != null && task.nextTaskId > 0) {
					task = techTree.getTutorialTask(task.nextTaskId);
					if (task != null) {
						tutorialTrack.add(task.name);
					}
				}
			}
		}
	}
	
	@Nullable
	private String getNextTask() {
		buildTutorialTrack();

		// Get next incomplete task in the tutorial track
		for (String taskName: tutorialTrack) {
			if (!isTaskCompleted(taskName)) {
				return taskName;
			}
		}
		
		return null;
	}
	
	@Subscribe
	public void onUnlockRequest(UnlockResourcesEvent ev) {
		// Forwards the unlock to the server, with a callback created for UnlockedResourcesEvent.
		stingrayClient.performUnlock(ev.unlockTypeId, cbCreator.forEvent(UnlockedResourcesEvent.class));
	}

	/**
	 * Clears both collections and saves, but posts no new state on the bus.
	 */
	public synchronized void resetTutorialTasks() {
		tutorialTasks = new TutorialTasks();
		saveTutorialTasks();
	}
	
	private synchronized void loadTutorialTasks() {
		try {
			// If the asset is missing, the assignment never happens and the earlier in-memory
			// state is kept; a null result is replaced below.
			tutorialTasks = stingrayAssetManager.getJsonObject(TUTORIAL_TASKS_FILENAME, TutorialTasks.class);
		} catch (AssetNotFoundException e) {
			
		}
		if (tutorialTasks == null) {
			tutorialTasks = new TutorialTasks();
		}
		// fixStructure runs on every path, whether the state was loaded or newly created.
		tutorialTasks.fixStructure();
	}

	private synchronized void saveTutorialTasks() {
		try {
			stingrayAssetManager.writeJsonObject(TUTORIAL_TASKS_FILENAME, tutorialTasks);
		} catch (AssetNotFoundException e) {
			// A failed save is only logged, so the in-memory state and the file can drift apart
			// until the next successful save.
			Log.wtf(TAG, "Unable to save completed tutorial tasks");
		}
	}
}
