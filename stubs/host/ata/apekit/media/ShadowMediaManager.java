// Stand-in for MediaManager's native audio side (libfmod, libfmodstudio, libMediaManager): records what is loaded, started and set.
package ata.apekit.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every native method of MediaManager, kept as plain state: the audio system's init values and
 * update count, banks with whether their sample data is loaded, one-shots played, running event
 * instances with their parameters and cues, event sample data, VCA and bus settings. Starting and
 * stopping an instance that asked for a callback answers through MediaManager.postCallback, as
 * the audio system would: STARTED (RESTARTED when it already ran), then STOPPED.
 */
@Implements(className = "ata.apekit.media.MediaManager", isInAndroidSdk = false)
public class ShadowMediaManager {
    private static final int STARTED = 0;
    private static final int STOPPED = 1;
    private static final int RESTARTED = 5;

    public static boolean initialized;
    public static int sampleRate;
    public static int bufferSize;
    public static volatile int updateCount;
    public static boolean mixerSuspended;
    /** Bank path → whether its sample data is loaded. */
    public static final Map<String, Boolean> banks = new HashMap<String, Boolean>();
    public static final List<String> oneShots = new ArrayList<String>();
    /** Running instances by "eventPath#identifier" → their parameters (by name or "#index"). */
    public static final Map<String, Map<String, Float>> instances = new HashMap<String, Map<String, Float>>();
    /** Cues triggered, as "eventPath#identifier:cue". */
    public static final List<String> cues = new ArrayList<String>();
    public static final Set<String> eventSampleData = new HashSet<String>();
    public static final Map<String, Float> vcaFaderLevels = new HashMap<String, Float>();
    public static final Map<String, Boolean> busMuted = new HashMap<String, Boolean>();
    public static final Map<String, Float> busFaderLevels = new HashMap<String, Float>();
    public static final Map<String, Boolean> busPaused = new HashMap<String, Boolean>();

    private static long nextInstancePointer = 1;

    /** The MediaManager; reached by reflection so this compiles while MediaManager is left out. */
    @RealObject
    private Object realObject;

    @Resetter
    public static void reset() {
        initialized = false;
        sampleRate = 0;
        bufferSize = 0;
        updateCount = 0;
        mixerSuspended = false;
        banks.clear();
        oneShots.clear();
        instances.clear();
        cues.clear();
        eventSampleData.clear();
        vcaFaderLevels.clear();
        busMuted.clear();
        busFaderLevels.clear();
        busPaused.clear();
        nextInstancePointer = 1;
    }

    private static String key(String eventPath, int identifier) {
        return eventPath + "#" + identifier;
    }

    private void postCallback(String guid, String eventPath, int identifier, int type) {
        ReflectionHelpers.callStaticMethod(realObject.getClass(), "postCallback",
                ClassParameter.from(String.class, guid), ClassParameter.from(String.class, eventPath),
                ClassParameter.from(int.class, identifier), ClassParameter.from(int.class, type));
    }

    @Implementation
    protected void cFMODInit(int sampleRate, int bufferSize) {
        initialized = true;
        ShadowMediaManager.sampleRate = sampleRate;
        ShadowMediaManager.bufferSize = bufferSize;
    }

    @Implementation
    protected void cFMODRelease() {
        reset();
    }

    @Implementation
    protected void cUpdate() {
        updateCount++;
    }

    @Implementation
    protected void cLoadBank(String bankPath, boolean loadSampleData) {
        banks.put(bankPath, loadSampleData);
    }

    @Implementation
    protected void cLoadBankSampleData(String bankPath) {
        if (banks.containsKey(bankPath)) {
            banks.put(bankPath, true);
        }
    }

    @Implementation
    protected void cUnloadBank(String bankPath, boolean unloadEventData) {
        banks.remove(bankPath);
    }

    @Implementation
    protected void cMixerResume() {
        mixerSuspended = false;
    }

    @Implementation
    protected void cMixerSuspend() {
        mixerSuspended = true;
    }

    @Implementation
    protected void cStartEventOneShot(String eventPath, float[] parameterValues) {
        oneShots.add(eventPath);
    }

    @Implementation
    protected void cStartEventInstance(String eventPath, int identifier, float[] parameterValues,
            boolean hasCallback) {
        String guid = cLookupGuid(eventPath);
        long pointer = ReflectionHelpers.callInstanceMethod(realObject, "getEventInstancePointer",
                ClassParameter.from(String.class, guid), ClassParameter.from(int.class, identifier));
        boolean running = pointer != 0;
        Map<String, Float> parameters = new HashMap<String, Float>();
        if (parameterValues != null) {
            for (int i = 0; i < parameterValues.length; i++) {
                parameters.put("#" + i, parameterValues[i]);
            }
        }
        instances.put(key(eventPath, identifier), parameters);
        if (!running) {
            ReflectionHelpers.callInstanceMethod(realObject, "storeEventInstancePointer",
                    ClassParameter.from(String.class, guid), ClassParameter.from(int.class, identifier),
                    ClassParameter.from(long.class, nextInstancePointer++));
        }
        if (hasCallback) {
            postCallback(guid, eventPath, identifier, running ? RESTARTED : STARTED);
        }
    }

    @Implementation
    protected void cStopEventInstance(String eventPath, int identifier, int stopMode) {
        String guid = cLookupGuid(eventPath);
        if (instances.remove(key(eventPath, identifier)) != null) {
            ReflectionHelpers.callInstanceMethod(realObject, "removeEventInstance",
                    ClassParameter.from(String.class, guid), ClassParameter.from(int.class, identifier));
            postCallback(guid, eventPath, identifier, STOPPED);
        }
    }

    @Implementation
    protected void cLoadEventSampleData(String eventPath) {
        eventSampleData.add(eventPath);
    }

    @Implementation
    protected void cUnloadEventSampleData(String eventPath) {
        eventSampleData.remove(eventPath);
    }

    @Implementation
    protected void cSetEventInstanceParameterByName(String eventPath, int identifier,
            String parameterName, float parameterValue) {
        Map<String, Float> parameters = instances.get(key(eventPath, identifier));
        if (parameters != null) {
            parameters.put(parameterName, parameterValue);
        }
    }

    @Implementation
    protected void cSetEventInstanceParameterByIndex(String eventPath, int identifier,
            int parameterIndex, float parameterValue) {
        Map<String, Float> parameters = instances.get(key(eventPath, identifier));
        if (parameters != null) {
            parameters.put("#" + parameterIndex, parameterValue);
        }
    }

    @Implementation
    protected void cTriggerEventInstanceCueByName(String eventPath, int identifier, String cueName) {
        if (instances.containsKey(key(eventPath, identifier))) {
            cues.add(key(eventPath, identifier) + ":" + cueName);
        }
    }

    @Implementation
    protected void cTriggerEventInstanceCueByIndex(String eventPath, int identifier, int cueIndex) {
        if (instances.containsKey(key(eventPath, identifier))) {
            cues.add(key(eventPath, identifier) + ":#" + cueIndex);
        }
    }

    @Implementation
    protected void cSetVcaFaderLevel(String vcaPath, float faderLevel) {
        vcaFaderLevels.put(vcaPath, faderLevel);
    }

    @Implementation
    protected void cSetBusMute(String busPath, boolean isMuted) {
        busMuted.put(busPath, isMuted);
    }

    @Implementation
    protected void cSetBusFaderLevel(String busPath, float faderLevel) {
        busFaderLevels.put(busPath, faderLevel);
    }

    @Implementation
    protected void cSetBusPaused(String busPath, boolean isPaused) {
        busPaused.put(busPath, isPaused);
    }

    /** A path given as "{guid}" is its own GUID; any other path gets a GUID made from its name. */
    @Implementation
    protected String cLookupGuid(String eventPath) {
        if (eventPath.startsWith("{") && eventPath.endsWith("}")) {
            return eventPath;
        }
        return "{" + UUID.nameUUIDFromBytes(eventPath.getBytes()) + "}";
    }
}
