/*
 * Holds the ids of completed and started tutorial tasks.
 */
package ata.stingray.core.tutorial;

import java.util.HashSet;

public class TutorialTasks {
    public HashSet<Integer> completedTasks = new HashSet<>();
    public HashSet<Integer> startedTasks = new HashSet<>();

    public TutorialTasks() {
        this.fixStructure();
    }

    /**
     * Swaps a null set for an empty one and leaves existing sets untouched; being public, it can
     * be re-run after the fields are reassigned.
     */
    public void fixStructure() {
        if(this.completedTasks == null) {
            this.completedTasks = new HashSet<>();
        }

        if(this.startedTasks == null) {
            this.startedTasks = new HashSet<>();
        }
    }
}
