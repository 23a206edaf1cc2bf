/*
 * Outcome of a challenge: success flag, score, turf win and three per-stage score arrays.
 */
package ata.stingray.core.resources;

public class ChallengeResult {
	public boolean success;
	public float score;
	public boolean winTurf;
	public StageScore[] minimumStageScores;
	public StageScore[] stageScores;
	public StageScore[] stageScoresToBeat;
}
