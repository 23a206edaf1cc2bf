/*
 * Tutorial progress, holding the started tasks and the completed task ids, with lookups that read
 * keyed JSON data from the started tasks. The single-value getters take the first match in list
 * order and convert it with Gson, while getActionListData merges integer arrays from every started
 * task.
 */
package ata.stingray.core.events.client;

import ata.stingray.core.resources.techtree.TutorialTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TutorialStateEvent {
    @NotNull public final List<TutorialTask> startedTasks;
    public final Set<Integer> completedTaskIds;

    public TutorialStateEvent(List<TutorialTask> startedTasks, Set<Integer> completedTaskIds) {
        this.startedTasks = startedTasks;
        this.completedTaskIds = completedTaskIds;
    }

    /**
     * @return The first non-null data associated with a given key amongst all active tutorial
     * tasks, or null if all active tutorial tasks have no data with that key.
     */
    @Nullable
    public JsonElement getFirstActionData(String key) {
        JsonElement data = null;
        for (TutorialTask task : startedTasks) {
            data = task.getData(key);
            if (data != null) {
                break;
            }
        }

        return data;
    }

    @Nullable
    public Integer getFirstActionIntData(String key) {
        JsonElement elem = getFirstActionData(key);
        Integer data = null;
        if (elem != null) {
            // A present but non-numeric element makes Gson throw rather than return null.
            data = elem.getAsInt();
        }
        return data;
    }

    public boolean getFirstActionBoolData(String key) {
        JsonElement elem = getFirstActionData(key);
        // Defaults to false, so an absent key and an explicit false give the same result.
        boolean data = false;
        if (elem != null) {
            data = elem.getAsBoolean();
        }
        return data;
    }

    @Nullable
    public String getFirstActionStringData(String key) {
        JsonElement elem = getFirstActionData(key);
        String data = null;
        if (elem != null) {
            data = elem.getAsString();
        }
        return data;
    }

    public Set<Integer> getActionListData(String key) {
        Set<Integer> set = new HashSet<>();

        for (TutorialTask task : startedTasks) {
            JsonElement value = task.getData(key);
            if (value != null) {
                // A value that isn't a JSON array makes Gson throw here.
                JsonArray array = value.getAsJsonArray();
                for (JsonElement elem : array) {
                    // Example: tasks holding [1, 2] and [2, 5] under the key give the set {1, 2,
                    // 5}, since duplicates collapse.
                    set.add(elem.getAsInt());
                }
            }
        }

        return set;
    }
}
