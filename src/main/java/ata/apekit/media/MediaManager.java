/*
 * Wraps a native FMOD Studio audio engine behind Java methods and Otto bus subscriptions. The
 * constructor initializes FMOD, starts a background HandlerThread that calls the native update
 * every 50 ms, and then registers with the bus. Each @Subscribe handler forwards its event to a
 * public method. That method does nothing unless the manager is initialized, resolves a short name
 * through lookup tables filled from a JSON asset, and calls the matching native method.
 * Per-instance callbacks are stored by upper-cased event GUID and identifier, and postCallback
 * moves a callback onto the main thread and posts it on the bus for onAudioCallback to dispatch.
 * release stops the loop, unregisters and shuts FMOD down.
 */
package ata.apekit.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import ata.apekit.asset.ApeAssetManager;
import ata.apekit.asset.AssetNotFoundException;
import ata.apekit.events.media.LoadAudioBankEvent;
import ata.apekit.events.media.LoadAudioBankSampleDataEvent;
import ata.apekit.events.media.LoadAudioEventSampleDataEvent;
import ata.apekit.events.media.ResumeAudioMixer;
import ata.apekit.events.media.SetAudioBusFaderLevelEvent;
import ata.apekit.events.media.SetAudioBusMuteEvent;
import ata.apekit.events.media.SetAudioBusPausedEvent;
import ata.apekit.events.media.SetAudioParameterEvent;
import ata.apekit.events.media.SetAudioVcaFaderLevelEvent;
import ata.apekit.events.media.StartAudioInstanceEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.events.media.StopAudioInstanceEvent;
import ata.apekit.events.media.SuspendAudioMixer;
import ata.apekit.events.media.TriggerAudioCueEvent;
import ata.apekit.events.media.UnloadAudioBankEvent;
import ata.apekit.events.media.UnloadAudioEventSampleDataEvent;
import ata.apekit.resources.media.AudioLookupMap;
import ata.apekit.util.Metadata;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.fmod.FMOD;

public class MediaManager {
	
	/**
	 * Kinds of per-instance notification; the int values are the codes that postCallback receives
	 * and maps through getByValue.
	 */
	public enum CallbackType {
		INVALID(-1),
		STARTED(0),
		STOPPED(1),
		RESTARTED(5);
		
		private final int value;
		
		private CallbackType(int value) {
			this.value = value;
		}
		
		/**
		 * Any code other than 0, 1 or 5 becomes INVALID; for example a code of 3 yields INVALID,
		 * which onAudioCallback's switch has no case for, so no Callback method runs.
		 */
		public static CallbackType getByValue(int value) {
			if (value == STARTED.value) {
				return STARTED;
			}
			else if (value == STOPPED.value) {
				return STOPPED;
			}
			else if (value == RESTARTED.value) {
				return RESTARTED;
			}
			else {
				return INVALID;
			}
		}
	}
	
	
	/**
	 * The int value, 0 or 1, is what stopEventInstance hands to cStopEventInstance.
	 */
	public enum StopMode {
		
		ALLOW_FADEOUT(0),
		IMMEDIATE(1);
		
		private final int value;
		
		private StopMode(int value) {
			this.value = value;
		}
	}
	
	
	/**
	 * Default event instance identifier.
	 */
	public static final int DEFAULT_EVENT_INSTANCE_IDENTIFIER = 0;
	
	/**
	 * Immutable message carried on the bus from postCallback to onAudioCallback; eventGuid may
	 * arrive in any letter case and is upper-cased by the receiver.
	 */
	public static class AudioCallbackEvent {
		
		public AudioCallbackEvent(CallbackType type, String eventGuid, String eventPath, int identifier) {
			this.type = type;
			this.eventGuid = eventGuid;
			this.eventPath = eventPath;
			this.identifier = identifier;
		}
		
		public final CallbackType type;
		public final String eventGuid;
		public final String eventPath;
		public final int identifier;	
	}	
	
	
	static {
		// Runs once when the class is first initialized, loading the three libraries in this order
		// so the native methods declared below are bound before the constructor calls any of them.
		System.loadLibrary("fmod");
		
		System.loadLibrary("fmodstudio");
		
		System.loadLibrary("MediaManager");
	}
	
	
	/**
	 * Order matters: the FMOD Java side is initialized before init calls cFMODInit, and the bus
	 * registration comes last so no subscribed event reaches a native method before the engine
	 * exists. The bus and asset manager are stored in static fields, so a second instance replaces
	 * them for every instance and for postCallback.
	 */
	public MediaManager(Context context, Bus aBus, ApeAssetManager aApeAssetManager) {
		
		bus = aBus;
		apeAssetManager = aApeAssetManager;
		
		FMOD.init(context);
		
		init(context);
		
		bus.register(this);
	}
	
	
	/**
	 * Guarded by isInitialized, so a repeated call neither re-initializes the engine nor starts a
	 * second update thread.
	 */
	public void init(Context context) {
		
		if (!isInitialized) {
			if (mContext == null) {
				mContext = context;
			}
			
			logVerbose("Initializing FMOD");
			
			// Both helpers return 0 when the device reports nothing; the check below only passes
			// the reported values on when both are positive, otherwise 0, 0 is passed to
			// cFMODInit.
			int sampleRate = getOptimalSampleRate(context);
			int bufferSize = getOptimalBufferSize(context);
			
			if (isLowLatencyFeatureAvailable() && bufferSize > 0 && sampleRate > 0) {
				logVerbose("Low latency is available");
				
				cFMODInit(sampleRate, bufferSize);
			}
			else {
				cFMODInit(0, 0);
			}
			
			isInitialized = true;
			
			// A fresh thread is created on each initialization because release quits the previous
			// one, and a quit HandlerThread cannot be restarted.
			updateLoop = new HandlerThread("MediaManager");
			updateLoop.start();
			
			updateHandler = new Handler(updateLoop.getLooper());

			// Runs the native update every 50 ms until released
			updateHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					// Holding the instance lock means release, which is synchronized on the same
					// object, cannot tear the engine down while cUpdate is running. Once release
					// has cleared isInitialized, this run neither updates nor reschedules itself,
					// so the loop ends.
					synchronized (MediaManager.this) {
						if (isInitialized) {
							cUpdate();
							
							// Reposts this same Runnable, so updates run roughly every 50 ms plus
							// the time cUpdate takes.
							updateHandler.postDelayed(this, 50);
						}
					}
				}
			});
		}
	}
	
	
	/**
	 * Only the first call after an init does anything. isInitialized is cleared before the thread
	 * quits and the engine is released, so any pending update run sees false and stops.
	 * cFMODRelease runs before FMOD.close, the reverse of the setup order in the constructor.
	 */
	public synchronized void release() {
		
		if (isInitialized) {
			logVerbose("Releasing FMOD");
			
			bus.unregister(this);
			
			isInitialized = false;
			
			updateLoop.quit();
			
			cFMODRelease();
			
			FMOD.close();
		}
	}
	
	
	private boolean isLowLatencyFeatureAvailable() {
		boolean available = false;
		
		return available;
	}
	
	
	/**
	 * Reads the device's native output rate as text, for example "48000", and parses it to 48000.
	 * Below API 17, or when the property is absent, the result is 0.
	 */
	private int getOptimalSampleRate(Context context) {
		int sampleRate = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			logVerbose("Finding optimal sample rate.");
			
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			String sampleRateText = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			
			if (sampleRateText != null) {
				sampleRate = Integer.parseInt(sampleRateText);
				
				logVerbose("Optimal sample rate: " + sampleRate);
			}
		}
		
		return sampleRate;
	}
	
	
	/**
	 * Same as getOptimalSampleRate, but for the output frames per buffer; 0 means unknown.
	 */
	private int getOptimalBufferSize(Context context) {
		int bufferSize = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			logVerbose("Finding optimal buffer size.");
			
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			String bufferSizeText = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			
			if (bufferSizeText != null) {
				bufferSize = Integer.parseInt(bufferSizeText);
				
				logVerbose("Optimal buffer size: " + bufferSize);
			}
		}
		
		return bufferSize;
	}
	
	
	/**
	 * Falls back to the caller's string, so a name missing from the lookup table is passed on to
	 * FMOD as if it were already a full event path or GUID.
	 */
	private String getEventPath(String name) {
		
		String path = eventPathDictionary.get(name);
		
		if (path == null) {
			path = name;
			
			logWarning("Event name " + name + " not found in audio lookup table. The given name is now assumed to be the full path to the event or GUID.");
		}
		
		return path;
	}
	
	
	private String getBankPath(String name) {
		
		String path = bankPathDictionary.get(name);
		
		if (path == null) {
			path = name;
			
			logWarning("Bank name " + name + " not found in audio lookup table. The given name is now assumed to be the path or GUID.");
		}
		
		return path;
	}
	
	
	/**
	 * Unlike the other bank methods, the file name goes straight to native code without a lookup
	 * through bankPathDictionary.
	 */
	public void loadBank(String bankFileName, boolean loadSampleData) {
		
		if (isInitialized) {
			logVerbose("Loading bank: " + bankFileName + " loading sample data: " + loadSampleData);
			
			cLoadBank(bankFileName, loadSampleData);
		}
	}
	
	
	public void loadBankSampleData(String bankName) {
		
		if (isInitialized) {
			logVerbose("Loading sample data for bank: " + bankName);
			
			String path = getBankPath(bankName);
			
			cLoadBankSampleData(path);
		}	
	}
	
	
	public void unloadBank(String bankName, boolean unloadEventData) {
		
		if (isInitialized) {
			logVerbose("Unloading bank: " + bankName + " unloading event data: " + unloadEventData);
			
			String path = getBankPath(bankName);
			
			cUnloadBank(path, unloadEventData);
		}	
	}
	
	
	public void resumeMixer() {
		
		if (isInitialized) {
			logVerbose("Resuming mixer");
			
			cMixerResume();
		}
	}
	
	
	public void suspendMixer() {
		
		if (isInitialized) {
			logVerbose("Suspending mixer");
			
			cMixerSuspend();
		}
	}
	
	
	public void startEventOneShot(String eventName, float[] parameterValues) {
		
		if (isInitialized) {
			logVerbose("Starting one-shot event: " + eventName + " params: " + Arrays.toString(parameterValues));
			
			String eventPath = getEventPath(eventName);
			
			cStartEventOneShot(eventPath, parameterValues);
		}
	}
	
	
	/**
	 * The native start is told whether a callback exists. The callback is then filed under the
	 * event's upper-cased GUID and this identifier, replacing any earlier callback for the same
	 * pair. If the GUID cannot be found, the sound still starts but the callback is never stored.
	 */
	public void startEventInstance(String eventName, int identifier, float[] parameterValues, Callback callback) {
		
		if (isInitialized) {
			logVerbose("Starting event instance: " + eventName + " id: " + identifier + " params: " + Arrays.toString(parameterValues));
			
			String eventPath = getEventPath(eventName);
			
			cStartEventInstance(eventPath, identifier, parameterValues, callback != null);
			
			if (callback != null) {
				// Callbacks are keyed by GUID rather than by path because onAudioCallback only has
				// the GUID to look them up by.
				String guid = cLookupGuid(eventPath);
				
				if (guid != null) {
					guid = guid.toUpperCase();
					
					SparseArray<Callback> instanceCallbacks = eventCallbacks.get(guid);
					
					if (instanceCallbacks == null) {
						instanceCallbacks = new SparseArray<Callback>();
						eventCallbacks.put(guid, instanceCallbacks);
					}
					
					instanceCallbacks.put(identifier, callback);
				}
				else {
					logError("Could not look up GUID for path: " + eventPath);
				}
			}
		}
	}
	
	
	/**
	 * After the native stop, the callback for this identifier is dropped, so any callback event
	 * that arrives later for it finds no listener.
	 */
	public void stopEventInstance(String eventName, int identifier, StopMode stopMode) {
		
		if (isInitialized) {
			logVerbose("Stopping event instance: " + eventName + " id: " + identifier);
			
			String eventPath = getEventPath(eventName);
			
			cStopEventInstance(eventPath, identifier, stopMode.value);
			
			String guid = cLookupGuid(eventPath);
			
			if (guid != null) {
				guid = guid.toUpperCase();
				
				SparseArray<Callback> instanceCallbacks = eventCallbacks.get(guid);
				
				if (instanceCallbacks != null) {
					instanceCallbacks.remove(identifier);
				}
			}
		}
	}
	
	
	public void loadEventSampleData(String eventName) {
		
		if (isInitialized) {
			logVerbose("Loading event sample data: " + eventName);
			
			String eventPath = getEventPath(eventName);
			
			cLoadEventSampleData(eventPath);
		}
	}
	
	
	public void unloadEventSampleData(String eventName) {
		
		if (isInitialized) {
			logVerbose("Unloading event sample data: " + eventName);
			
			String eventPath = getEventPath(eventName);
			
			cUnloadEventSampleData(eventPath);
		}
	}
	
	
	public void setEventInstanceParameter(String eventName, int identifier, int parameterIndex, float parameterValue) {
		
		if (isInitialized) {
			logVerbose("Set parameter event: " + eventName + " id: " + identifier + " index: " + parameterIndex + " value: " + parameterValue);
			
			String eventPath = getEventPath(eventName);
			
			cSetEventInstanceParameterByIndex(eventPath, identifier, parameterIndex, parameterValue);
		}
	}
	
	
	public void setEventInstanceParameter(String eventName, int identifier, String parameterName, float parameterValue) {
		
		if (isInitialized) {
			logVerbose("Set parameter event: " + eventName + " id: " + identifier + " name: " + parameterName + " value: " + parameterValue);
			
			String eventPath = getEventPath(eventName);
			
			cSetEventInstanceParameterByName(eventPath, identifier, parameterName, parameterValue);
		}
	}
	
	
	public void triggerEventInstanceCue(String eventName, int identifier, int cueIndex) {
		
		if (isInitialized) {
			logVerbose("Trigger cue for event: " + eventName + " id: " + identifier + " index: " + cueIndex);
			
			String eventPath = getEventPath(eventName);
			
			cTriggerEventInstanceCueByIndex(eventPath, identifier, cueIndex);
		}
	}
	
	
	public void triggerEventInstanceCue(String eventName, int identifier, String cueName) {
		
		if (isInitialized) {
			logVerbose("Trigger cue for event: " + eventName + " id: " + identifier + " name: " + cueName);
			
			String eventPath = getEventPath(eventName);
			
			cTriggerEventInstanceCueByName(eventPath, identifier, cueName);
		}		
	}
	
	
	/**
	 * Keys are upper-cased here and in both readers below, so a GUID stored as "ab12" is found
	 * when asked for as "AB12".
	 */
	protected void storeEventInstancePointer(String eventGuid, int identifier, long pointer) {
		
		eventGuid = eventGuid.toUpperCase();
		
		SparseArray<Long> instances = eventInstances.get(eventGuid);

		if (instances == null) {
			instances = new SparseArray<Long>();
			eventInstances.put(eventGuid, instances);
		}
		
		instances.put(identifier, pointer);
	}
	
	
	/**
	 * Returns 0 when either the GUID or the identifier is unknown, so 0 is the "no instance"
	 * value.
	 */
	protected long getEventInstancePointer(String eventGuid, int identifier) {
		
		eventGuid = eventGuid.toUpperCase();
		
		long pointer = 0;
		
		SparseArray<Long> instances = eventInstances.get(eventGuid);

		if (instances != null) {
			pointer = instances.get(identifier, 0l);
		}
		
		return pointer;
	}
	
	
	protected void removeEventInstance(String eventGuid, int identifier) {
		
		eventGuid = eventGuid.toUpperCase();
		
		SparseArray<Long> instances = eventInstances.get(eventGuid);

		if (instances != null) {
			instances.remove(identifier);
		}
	}
	
	
	/**
	 * Converts the raw type code, then hops to the main looper before posting. Delivery therefore
	 * always happens in a later main-thread message, even when this is called on the main thread.
	 * The static bus is whichever one the most recent constructor stored.
	 */
	protected static void postCallback(final String eventGuid, final String eventPath, final int identifier, int type) {
		
		final CallbackType t = CallbackType.getByValue(type);
		
		Handler postHandler = new Handler(Looper.getMainLooper());
		
		postHandler.post(new Runnable() {
			
			public void run() {
				if (Metadata.DEBUG) {
					Log.v(TAG, "Posting callback for event: " + eventGuid + " path: " + eventPath + " id: " + identifier + " type: " + String.valueOf(t));
				}
				
				bus.post(new AudioCallbackEvent(t, eventGuid, eventPath, identifier));
			}
		});
	}
	
	
	/**
	 * Receives events posted by postCallback and routes each one to the Callback stored for its
	 * GUID and identifier. Nothing happens when no callback was registered, or when it was already
	 * removed by stopEventInstance.
	 */
	@Subscribe
	public void onAudioCallback(AudioCallbackEvent event) {
		
		// Upper-cased to match the keys written in startEventInstance.
		String eventGuid = event.eventGuid.toUpperCase();
		String eventPath = event.eventPath;
		int identifier = event.identifier;
		
		logVerbose("Receiving callback for event: " + eventGuid + " path: " + eventPath + " id: " + identifier + " type: " + event.type);
		
		SparseArray<Callback> instanceCallbacks = eventCallbacks.get(eventGuid);
		
		if (instanceCallbacks != null) {
			Callback callback = instanceCallbacks.get(identifier);
			
			if (callback != null) {
				switch (event.type) {
					case STARTED:
						callback.onEventStarted(eventGuid, eventPath, identifier);
						break;
						
					case STOPPED:
						callback.onEventStopped(eventGuid, eventPath, identifier);
						break;
						
					case RESTARTED:
						callback.onEventRestarted(eventGuid, eventPath, identifier);
						break;
				}
			}
		}
	}
	
	
	/**
	 * Same fallback rule as getEventPath: an unknown name is used unchanged as a VCA path or GUID.
	 */
	private String getVcaPath(String name) {
		
		String path = vcaPathDictionary.get(name);
		
		if (path == null) {
			path = name;
			
			logWarning("VCA name " + name + " not found in audio lookup table. The given name is now assumed to be the path or GUID.");
		}
		
		return path;
	}
	
	
	public void setVcaFaderLevel(String vcaName, float faderLevel) {
		
		if (isInitialized) {
			logVerbose("Set VCA: " + vcaName + " fader level: " + faderLevel);
			
			String vcaPath = getVcaPath(vcaName);
			
			cSetVcaFaderLevel(vcaPath, faderLevel);
		}
	}
	
	
	/**
	 * Same fallback rule as getEventPath, applied to bus names.
	 */
	private String getBusPath(String name) {
		
		String path = busPathDictionary.get(name);
		
		if (path == null) {
			path = name;
			
			logWarning("Bus name " + name + " not found in audio lookup table. The given name is now assumed to be the path or GUID.");
		}
		
		return path;
	}
	
	
	public void setBusMute(String busName, boolean isMuted) {
		
		if (isInitialized) {
			logVerbose("Set bus: " + busName + " muted: " + isMuted);
			
			String busPath = getBusPath(busName);
			
			cSetBusMute(busPath, isMuted);
		}
	}
	
	
	public void setBusFaderLevel(String busName, float faderLevel) {
		
		if (isInitialized) {
			logVerbose("Set bus: " + busName + " fader level: " + faderLevel);
			
			String busPath = getBusPath(busName);
			
			cSetBusFaderLevel(busPath, faderLevel);
		}
	}
	
	
	public void setBusPaused(String busName, boolean isPaused) {
		
		if (isInitialized) {
			logVerbose("Set bus: " + busName + " paused: " + isPaused);
			
			String busPath = getBusPath(busName);
			
			cSetBusPaused(busPath, isPaused);
		}
	}
	
	
    /**
     * Each native method below receives already-resolved paths or GUIDs; the Java wrappers do the
     * name lookup and the isInitialized check first.
     */
    private native void cFMODInit(int sampleRate, int bufferSize);
    
    
    private native void cFMODRelease();
    
    
    private native void cUpdate();
    
    
    private native void cLoadBank(String bankPath, boolean loadSampleData);
    
    
    private native void cLoadBankSampleData(String bankPath);
    
   
    private native void cUnloadBank(String bankPath, boolean unloadEventData);
    
    
    private native void cMixerResume();
    
    
    private native void cMixerSuspend();
    
    
    private native void cStartEventOneShot(String eventPath, float[] parameterValues);
    
    
    private native void cStartEventInstance(String eventPath, int identifier, float[] parameterValues, boolean hasCallback);
    
    
    private native void cStopEventInstance(String eventPath, int identifier, int stopMode);
    
	
	private native void cLoadEventSampleData(String eventPath);
	
	
	private native void cUnloadEventSampleData(String eventPath);
    
    
    private native void cSetEventInstanceParameterByName(String eventPath, int identifier, String parameterName, float parameterValue);
    
    
    private native void cSetEventInstanceParameterByIndex(String eventPath, int identifier, int parameterIndex, float parameterValue);
    
    
    private native void cTriggerEventInstanceCueByName(String eventPath, int identifier, String cueName);
    
    
    private native void cTriggerEventInstanceCueByIndex(String eventPath, int identifier, int cueIndex);
    
    
    private native void cSetVcaFaderLevel(String vcaPath, float faderLevel);
    
    
    private native void cSetBusMute(String busPath, boolean isMuted);
    
    
    private native void cSetBusFaderLevel(String busPath, float faderLevel);
    
    
    private native void cSetBusPaused(String busPath, boolean isPaused);
    
    
    /**
     * Returns null when no GUID is found for the path; callers check for null before upper-casing.
     */
    private native String cLookupGuid(String eventPath);
	
	
	@Subscribe
	public void onResumeMixer(ResumeAudioMixer event) {
		
		resumeMixer();
	}
	
	
	@Subscribe
	public void onSuspendMixer(SuspendAudioMixer event) {
		
		suspendMixer();
	}
	
	
	/**
	 * Prefixes the Android asset URI scheme, so event.bankFileName is a path relative to the app's
	 * assets folder. The lookup file is read even if the engine is not initialized, so later
	 * name-based calls can still resolve.
	 */
	@Subscribe
	public void onLoadBank(LoadAudioBankEvent event) {
		
		loadBank("file:///android_asset/" + event.bankFileName, event.loadSampleData);
		
		if (event.lookupFileName != null) {
			processAudioLookupFile(event.lookupFileName);
		}
	}
	
	
	@Subscribe
	public void onLoadBankSampleData(LoadAudioBankSampleDataEvent event) {
		
		loadBankSampleData(event.bankName);
	}
	
	
	@Subscribe
	public void onUnloadBank(UnloadAudioBankEvent event) {

		unloadBank(event.bankName, event.unloadEventData);
	}
	
	
	@Subscribe
	public void onStartOneShot(StartAudioOneShotEvent event) {
		
		startEventOneShot(event.eventName, event.parameterValues);
	}
	
	
	@Subscribe
	public void onStartInstance(StartAudioInstanceEvent event) {
		
		startEventInstance(event.eventName, event.identifier, event.parameterValues, event.callback);
	}
	
	
	@Subscribe
	public void onStopInstance(StopAudioInstanceEvent event) {
		
		stopEventInstance(event.eventName, event.identifier, event.stopMode);
	}
	
	
	/**
	 * Loads each listed event's sample data in turn; each call resolves its own name and checks
	 * isInitialized separately.
	 */
	@Subscribe
	public void onLoadEventSampleData(LoadAudioEventSampleDataEvent event) {
		
		for (String name : event.eventNames) {
			loadEventSampleData(name);
		}
	}
	
	
	@Subscribe
	public void onUnloadEventSampleData(UnloadAudioEventSampleDataEvent event) {
		
		for (String name : event.eventNames) {
			unloadEventSampleData(name);
		}
	}
	
	
	@Subscribe
	public void onSetParameterByName(SetAudioParameterEvent.ByName event) {
		
		setEventInstanceParameter(event.eventName, event.identifier, event.parameterName, event.parameterValue);
	}
	
	
	@Subscribe
	public void onSetParameterByIndex(SetAudioParameterEvent.ByIndex event) {
		
		setEventInstanceParameter(event.eventName, event.identifier, event.parameterIndex, event.parameterValue);
	}
	
	
	@Subscribe
	public void onTriggerCueByName(TriggerAudioCueEvent.ByName event) {
		
		triggerEventInstanceCue(event.eventName, event.identifier, event.cueName);
	}
	
	
	@Subscribe
	public void onTriggerCueByIndex(TriggerAudioCueEvent.ByIndex event) {
		
		triggerEventInstanceCue(event.eventName, event.identifier, event.cueIndex);
	}
	
	
	@Subscribe
	public void onSetVcaFaderLevel(SetAudioVcaFaderLevelEvent event) {
		
		setVcaFaderLevel(event.vcaName, event.faderLevel);
	}
	
	
	@Subscribe
	public void onSetBusMute(SetAudioBusMuteEvent event) {
		
		setBusMute(event.busName, event.isMuted);
	}
	
	
	@Subscribe
	public void onSetBusFaderLevel(SetAudioBusFaderLevelEvent event) {
		
		setBusFaderLevel(event.busName, event.faderLevel);
	}
	
	
	@Subscribe
	public void onSetBusPaused(SetAudioBusPausedEvent event) {
		
		setBusPaused(event.busName, event.isPaused);
	}
	
	
	/**
	 * Parses a JSON asset into four name-to-path maps and merges each one into its dictionary. A
	 * key already present is overwritten and nothing is ever cleared, so tables from several banks
	 * accumulate. A missing asset is logged and leaves the dictionaries as they were.
	 */
	private void processAudioLookupFile(String aFileName) {
		
		try {
			AudioLookupMap aMap = (AudioLookupMap) apeAssetManager.getJsonObject(aFileName, AudioLookupMap.class);
			
			if (aMap.events != null) {
				for (Map.Entry<String, String> entry: aMap.events.entrySet()) {
					
					Log.v(TAG, "Adding event " + entry.getKey() + " : " + entry.getValue());
					
					eventPathDictionary.put(entry.getKey(), entry.getValue());
				}
			}
			
			if (aMap.buses != null) {
				for (Map.Entry<String, String> entry: aMap.buses.entrySet()) {
					
					Log.v(TAG, "Adding bus " + entry.getKey() + " : " + entry.getValue());
					
					busPathDictionary.put(entry.getKey(), entry.getValue());
				}
			}
			
			if (aMap.vcas != null) {
				for (Map.Entry<String, String> entry: aMap.vcas.entrySet()) {
					
					Log.v(TAG, "Adding VCA " + entry.getKey() + " : " + entry.getValue());
					
					vcaPathDictionary.put(entry.getKey(), entry.getValue());
				}
			}
			
			if (aMap.banks != null) {
				for (Map.Entry<String, String> entry: aMap.banks.entrySet()) {
					
					Log.v(TAG, "Adding bank " + entry.getKey() + " : " + entry.getValue());
					
					bankPathDictionary.put(entry.getKey(), entry.getValue());
				}
			}
		}
		catch (AssetNotFoundException e) {
			Log.w(TAG, "Could not load audio lookup xml " + aFileName + ", banks must be loaded manually and called with their full paths");
		}
	}
    
    
    /**
     * Verbose and warning output appear only when Metadata.DEBUG is set, while logError always
     * writes.
     */
    private void logVerbose(String message) {
    	
		if (Metadata.DEBUG) {
			Log.v(TAG, message);
		}
	}
    
    
    private void logWarning(String message) {
    	
		if (Metadata.DEBUG) {
			Log.w(TAG, message);
		}
	}
    
    
    private void logError(String message) {
    	
		Log.e(TAG, message);
    }
	
	
	public static final String TAG = MediaManager.class.getCanonicalName();
	
	
	/**
	 * Guards every public operation and the update loop. It is set by init and cleared by release,
	 * both while the instance lock is held in release and in the update run.
	 */
	private boolean isInitialized = false;
	
	
	private static HashMap<String, ByteBuffer> openFiles = new HashMap<String, ByteBuffer>();
	
	
	private static Context mContext = null;

	
	/**
	 * Static so that the static postCallback can reach it; each constructor call replaces it.
	 */
	private static Bus bus;
	
	
	private static ApeAssetManager apeAssetManager;
	
	
	/**
	 * Upper-cased event GUID mapped to identifier and then to a native instance handle; maintained
	 * only through the three protected accessors above.
	 */
	private HashMap<String, SparseArray<Long>> eventInstances = new HashMap<String, SparseArray<Long>>();
	
	
	/**
	 * Short event name mapped to its full path or GUID, filled by processAudioLookupFile; the
	 * three maps below work the same way for VCAs, buses and banks.
	 */
	private HashMap<String, String> eventPathDictionary = new HashMap<String, String>();
	
	
	private HashMap<String, String> vcaPathDictionary = new HashMap<String, String>();
	
	
	private HashMap<String, String> busPathDictionary = new HashMap<String, String>();
	
	
	private HashMap<String, String> bankPathDictionary = new HashMap<String, String>();
	
	
	/**
	 * Upper-cased event GUID mapped to identifier and then to the Callback, written by
	 * startEventInstance, pruned by stopEventInstance and read by onAudioCallback.
	 */
	private HashMap<String, SparseArray<Callback>> eventCallbacks = new HashMap<String, SparseArray<Callback>>();
	
	
	/**
	 * Created and started anew by each init, quit by release.
	 */
	private HandlerThread updateLoop;
	
	
	/**
	 * Bound to the looper of the current updateLoop, and replaced together with it on each init.
	 */
	private Handler updateHandler = null;
	
	
	/**
	 * Subclasses override only the notifications they need; each default just logs in debug
	 * builds. onAudioCallback invokes these on the main thread.
	 */
	public static abstract class Callback {
		
		public void onEventStarted(String eventGuid, String eventPath, int identifier) {
			
			if (Metadata.DEBUG) {
				Log.v(TAG, "Audio Event Started callback: " + eventGuid + " path: " + eventPath + " id: " + identifier);
			}
		}
		
		public void onEventStopped(String eventGuid, String eventPath, int identifier) {
			
			if (Metadata.DEBUG) {
				Log.v(TAG, "Audio Event Stopped callback: " + eventGuid + " path: " + eventPath + " id: " + identifier);
			}
		}

		public void onEventRestarted(String eventGuid, String eventPath, int identifier) {
			
			if (Metadata.DEBUG) {
				Log.v(TAG, "Audio Event Restarted callback: " + eventGuid + " path: " + eventPath + " id: " + identifier);
			}
		}
	}
}
