/*
 * Carries the player's and the opponent's finishing times together with the action records of a
 * finished race.
 */
package ata.stingray.core.race.v2;

import java.util.LinkedList;

public class RaceFinishedEvent {
    public float time;
    public float enemyTime;
    public LinkedList<ActionRecord> actionRecords;

    public RaceFinishedEvent(float time, float enemyTime, LinkedList<ActionRecord> actionRecords) {
        this.time = time;
        this.enemyTime = enemyTime;
        this.actionRecords = actionRecords;
    }
}
