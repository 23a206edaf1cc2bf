/*
 * Defines a tutorial task: display text, the next task id, a one-off flag and an Actions block.
 * Actions holds a list of CompletionSpec conditions, arrays of event names with delays for before
 * and after the prompt and completion, prompt settings and free-form JSON data. getData reads one
 * key from that JSON data.
 */
package ata.stingray.core.resources.techtree;

import ata.stingray.core.resources.Driver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class TutorialTask {

    /**
     * Each field is one threshold or id list that a checker can compare against player state; the
     * fields carry no logic here.
     */
    public static class CompletionSpec {
        public int carsCountGte;
        public List<Integer> carPartsInstalledAny;
        public List<Integer> turfsComplete;
        public List<Integer> turfsBonusCollected;
        public int driverExpGte;
        public int driverCombinedStatsGte;
        public boolean driverStatsCompleted;
        public Driver.Stats driverStats;
        public List<Integer> carParts;
        public List<Integer> carPartsBuilt;
    }

    public static class Actions {
        public List<CompletionSpec> completeAny;
        public String[] preCompleteEvent;
        public String[] postCompleteEvent;
        public String[] prePromptEvent;
        public String[] postPromptEvent;
        public int postCompleteEventDelay;
        public int postPromptEventDelay;

        /**
         * Arbitrary JSON kept as-is, so callers read values by key through getData.
         */
        public JsonObject data;
        public int promptMessagePriority;
        public int promptMessageDelay ;
    }

    public int id;
    public String name;
    public String title;
    public String message;
    public int nextTaskId;
    public boolean oneOff;
    public Actions actions;

    /**
     * Returns null when actions or its data is missing. Otherwise it returns Gson's JsonObject.get
     * result, which is also null for a key that is absent, so callers cannot tell a missing key
     * from missing data.
     */
    public JsonElement getData(String key) {
        if (actions == null || actions.data == null)
            return null;
        return actions.data.get(key);
    }
}
