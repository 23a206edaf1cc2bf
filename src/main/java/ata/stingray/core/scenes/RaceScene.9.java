package ata.stingray.core.scenes;

import ata.stingray.core.race.v2.RaceLine;
import ata.stingray.stargazer.common.UniformValue;
import ata.stingray.stargazer.objects.Actor;
import ata.stingray.stargazer.objects.Scene;
import java.util.Collections;
import java.util.Random;

public class RaceScene extends Scene {

	/**
	 * Components of the car that are hidden when the car is turned into a ghost.
	 */
	public final static String[] GHOST_CAR_HIDDEN_COMPONENTS = {
		"bodyShell", "bodyLeftShell", "bodyRightShell", "bodyTopShell", "shadow"
	};

	/**
	 * Selects the action group used by the zone checks without an index.
	 */
	private int currentActionIndex;
	private float entryTimingQuality, exitTimingQuality;
	private Random random;
	private Actor[] actors;
	private int[] segments;
	private float[] inSegPosition, racePositions;
	private boolean[] finished;
	private RaceLine.Spline[] splines;
	private float[][] lengths;
	private float[] lastAvgDrift;
	private boolean[] inDriftSection, inStraightSection;
	private float[] userCarPosition, userCarRotation;
	private float cameraLookAheadDistance, cameraDistanceFromCar, cameraHeightFromCar,
				  cameraAngleRubberBanding, currentCameraAngle;
	private float[] currentCameraTarget, currentCameraPosition;
	private PostProcessEffect zoomBlurPostProcess, speedLinesPostProcess;
	private boolean speedLinesEnabled;
	private float zoomBlurIntensity, zoomBlurTargetIntensity;
	
	/**
	 * Ghost state and transparency of each car.
	 */
	protected boolean[] carIsGhost;
	protected float[] carTransparency, carDesiredTransparency;
	
	private float[] cameraDrift;
	private int countdownStage;
	private float countdownCameraTimer;
	private boolean aiAction;
	private float aiActionQuality;

	protected float cameraAngleOffset, cameraDistanceOffset, cameraHeightOffset, cameraStraightBoostHeightOffset;

	private RaceLine raceLine;

	Actor playerCar;

	private boolean simulationStarted;
	boolean componentsSortOrderDirtyFlag;

	float[] lastCameraPosition, lastCameraTarget;
	/**
	 * Shared return buffer for getPositionAheadOfCar.
	 */
	private float[] _getPositionAheadOfCarReturnValue;
	float[] cameraVelocity, cameraTargetVelocity;

	public void setCountdownStage(int stage) {
		countdownStage = stage;
		userCarPosition = playerCar.getTransform().getTranslate();
		float[] opponentCarPosition = this.actors[0].getTransform().getTranslate();
		float[] midpoint = new float[] { (userCarPosition[0] + opponentCarPosition[0]) / 2, (userCarPosition[1] + opponentCarPosition[1]) / 2, (userCarPosition[2] + opponentCarPosition[2]) / 2 };
		cameraDrift[0] = 0; cameraDrift[1] = 0; cameraDrift[2] = 0;

		// Stages without their own case keep this slow drift along -z.
		cameraDrift[2] = -0.1f;
		countdownCameraTimer = 0;
		
		switch(stage) {
		case -1: // camera above and behind the player car, without drift
			currentCameraPosition[0] = userCarPosition[0]; currentCameraPosition[1] = userCarPosition[1]+10; currentCameraPosition[2] = userCarPosition[2]-10;
			cameraDrift[2] = 0;
			break;
		case 0: // camera to the side of the player car, drifting along the car's heading
			updateRaceCameraData();
			float carRotationRadians = (userCarRotation[1]*(float)Math.PI/180.0f);
			cameraDrift[0] = (float)Math.cos(carRotationRadians);
			cameraDrift[1] = 0;
			cameraDrift[2] = (float)Math.sin(carRotationRadians);

			float distance = 50;
			float behindness = -40;
			currentCameraPosition[0] = userCarPosition[0] + cameraDrift[2]*-distance + cameraDrift[0]*behindness;
			currentCameraPosition[1] = userCarPosition[1] + cameraDrift[1] + 5;
			currentCameraPosition[2] = userCarPosition[2] + cameraDrift[0]*distance + cameraDrift[2]*behindness;
			currentCameraTarget[0] = userCarPosition[0] + cameraDrift[0]*behindness;
			currentCameraTarget[1] = userCarPosition[1] + cameraDrift[1]*behindness + 5;
			currentCameraTarget[2] = userCarPosition[2] + cameraDrift[2]*behindness;
			// The heading-aligned unit vector becomes a drift of 0.05 per dt unit. The camera
			// stays offset perpendicular to that heading.
			cameraDrift[0] *= 0.05f; cameraDrift[1] *= 0.05f; cameraDrift[2] *= 0.05f;
			break;
		case 1: // camera close to the player car, turned a quarter further
			updateRaceCameraData();
			carRotationRadians = (userCarRotation[1]*(float)Math.PI/180.0f);
			carRotationRadians = (float)(carRotationRadians + Math.PI * 1.5);
			cameraDrift[0] = (float)Math.cos(carRotationRadians);
			cameraDrift[1] = 0;
			cameraDrift[2] = (float)Math.sin(carRotationRadians);

			distance = 15;
			behindness = 10;
			currentCameraPosition[0] = userCarPosition[0] + cameraDrift[2]*-distance + cameraDrift[0]*behindness;
			currentCameraPosition[1] = userCarPosition[1] + cameraDrift[1] + 5;
			currentCameraPosition[2] = userCarPosition[2] + cameraDrift[0]*distance + cameraDrift[2]*behindness;
			currentCameraTarget[0] = userCarPosition[0] + cameraDrift[0]*-50;
			currentCameraTarget[1] = userCarPosition[1] + cameraDrift[1]*-50 + 5;
			currentCameraTarget[2] = userCarPosition[2] + cameraDrift[2]*-50;
			cameraDrift[0] *= 0.05f; cameraDrift[1] *= 0.05f; cameraDrift[2] *= 0.05f;
			break;
		// cameraDrift is reused as the destination. It must be copied after updateRaceCamera and
		// before currentCameraPosition is reset.
		case 2: // go to the normal race camera; cameraDrift holds the race camera position to move towards
			updateRaceCamera(16);
			cameraDrift[0] = currentCameraPosition[0];
			cameraDrift[1] = currentCameraPosition[1];
			cameraDrift[2] = currentCameraPosition[2];
			currentCameraPosition[0] = userCarPosition[0]; currentCameraPosition[1] = userCarPosition[1]+10; currentCameraPosition[2] = userCarPosition[2]-10;
			break;
		}
	}

	protected void updateCountdownCamera(float dt) {
		userCarPosition = playerCar.getTransform().getTranslate();
		float[] opponentCarPosition = this.actors[0].getTransform().getTranslate();
		float[] diff = new float[] { (userCarPosition[0] + opponentCarPosition[0]) / 2, (userCarPosition[1] + opponentCarPosition[1]) / 2, (userCarPosition[2] + opponentCarPosition[2]) / 2 };
		if(countdownStage < 2) {
			currentCameraPosition[0] += cameraDrift[0] * dt;
			currentCameraPosition[1] += cameraDrift[1] * dt;
			currentCameraPosition[2] += cameraDrift[2] * dt;
			currentCameraTarget[0] += cameraDrift[0] * dt;
			currentCameraTarget[1] += cameraDrift[1] * dt;
			currentCameraTarget[2] += cameraDrift[2] * dt;
			super.setLookAt(currentCameraTarget[0], currentCameraTarget[1], currentCameraTarget[2]);
		} else if(countdownStage == 2) {
			updateRaceCameraData();
			diff[0] = cameraDrift[0] - currentCameraPosition[0];
			diff[1] = cameraDrift[1] - currentCameraPosition[1];
			diff[2] = cameraDrift[2] - currentCameraPosition[2];
			currentCameraPosition[0] += diff[0]/10.0f;
			currentCameraPosition[1] += diff[1]/10.0f;
			currentCameraPosition[2] += diff[2]/10.0f;

			// The timer approaches 1 by 10% of the remaining gap per call. After 10 calls it is
			// about 0.65, so distance and height are about 0.69 of full.
			countdownCameraTimer += (1-countdownCameraTimer)*0.1f;
			float countdownLerp = 0.1f + 0.9f*countdownCameraTimer;
			currentCameraPosition[0] = userCarPosition[0] + (float)(cameraDistanceFromCar*countdownLerp * Math.cos(currentCameraAngle)); currentCameraPosition[1] = userCarPosition[1] + cameraHeightFromCar*countdownLerp; currentCameraPosition[2] = userCarPosition[2] + (float)(cameraDistanceFromCar*countdownLerp * Math.sin(currentCameraAngle));
			super.setLookAt(userCarPosition[0] - (float)(cameraDistanceFromCar * Math.cos(currentCameraAngle)), userCarPosition[1], userCarPosition[2] - (float)(cameraDistanceFromCar * Math.sin(currentCameraAngle)));
		}
		super.setCamera(currentCameraPosition[0], currentCameraPosition[1], currentCameraPosition[2]);		
	}
	
	public void setPreCountdownCamera() {
		// With dt 0 the countdown camera is placed without drifting.
		setCountdownStage(0); updateCamera(0);
	}
	
	protected void updateCamera(float dt) {
		// Once car 1 finishes, the camera coasts on its last velocity. Before the simulation
		// starts, the countdown camera runs.
		if(finished[1])	updateFinishedCamera(dt);
		else if(simulationStarted) updateRaceCamera(dt);
		else updateCountdownCamera(dt);

		// calculate camera velocity, for use later in the finished-race camera
		for(int i=0;i<3;i++){
			// Velocity is the change per call. In the finished camera each call moves 0.95 of the
			// last change, so motion decays geometrically: after 20 calls it is about 0.36 of the
			// original.
			cameraVelocity[i] = currentCameraPosition[i] - lastCameraPosition[i];
			cameraTargetVelocity[i] = currentCameraTarget[i] - lastCameraTarget[i];
			lastCameraPosition[i] = currentCameraPosition[i]; lastCameraTarget[i] = currentCameraTarget[i];
		}
	}
	
	/**
	 * Walks forward along car 1's segments by amount and returns the spline point there, scaled by
	 * -9 on x and 9 on z with y set to 0. A zero or negative amount returns the current position.
	 * Past the last segment it stops at that segment's end.
	 */
	protected final float[] getPositionAheadOfCar(float amount) {
		float distanceLeft = amount;
		int segmentId = segments[1];
		float inSeg = inSegPosition[1];
		while(distanceLeft > 0) {
			float thisSegLeft = lengths[1][segmentId]-inSeg;
			if(distanceLeft < thisSegLeft) {
				inSeg += distanceLeft;
				break;
			}
			distanceLeft -= thisSegLeft;
			inSeg = 0;
			segmentId++;
			if(segmentId >= lengths[1].length) {
				segmentId = lengths[1].length-1;
				inSeg = lengths[1][segmentId];
				break;
			}
		}

		if(segmentId >= this.splines[1].x.length)
			segmentId = this.splines[1].x.length-1;
		
		float t = inSeg / lengths[1][segmentId];

		this._getPositionAheadOfCarReturnValue[0] = this.splines[1].x[segmentId].getValue(t) * -9;
		this._getPositionAheadOfCarReturnValue[1] = 0;
		this._getPositionAheadOfCarReturnValue[2] = this.splines[1].y[segmentId].getValue(t) * 9;
		// The same array is returned on every call, so the next call overwrites it. Callers that
		// need two points must copy the first.
		return(this._getPositionAheadOfCarReturnValue);
	}

	protected void updateRaceCameraData() {
		userCarPosition = playerCar.getTransform().getTranslate();
		userCarRotation = playerCar.getTransform().getRotate();

		float angleDirectlyBehindCar = -userCarRotation[1] * (float)Math.PI / 180 + (float)(Math.PI * 1.5);

		// adjust the current camera angle
		// maximum rubberbanding angle
		float maxminAngle = 30; // except when the car is drifting
		float hardMaxAngle = 45f;
		if(inDriftSection[1]) {
			maxminAngle = 90;
			hardMaxAngle = 120;
		}

		float maxminRadian = (float)Math.PI * maxminAngle / 180f;
		float hardMaxRadian = (float)Math.PI * hardMaxAngle / 180f;

		float[] desiredCameraTarget = getPositionAheadOfCar(cameraLookAheadDistance);

		// find the ideal angle of the camera
		float desiredCameraAngle = (float)Math.atan2(userCarPosition[2]-desiredCameraTarget[2], userCarPosition[0]-desiredCameraTarget[0]);

		// the angles are compared in degrees
		float behindCarToDesired = angleBetween(57.2957795f*angleDirectlyBehindCar, 57.2957795f*desiredCameraAngle);

		float cameraBanding = cameraAngleRubberBanding;

		// if we've gone beyond the limits of the camera, which depend on whether we are in a drift section, use the max/min angle 
		if(behindCarToDesired > maxminAngle)   desiredCameraAngle = angleDirectlyBehindCar + maxminRadian;
		if(behindCarToDesired < -maxminAngle)  desiredCameraAngle = angleDirectlyBehindCar - maxminRadian;
		float angleDiff = angleBetween(57.2957795f*angleDirectlyBehindCar, currentCameraAngle*57.2957795f);
		float angleDesiredDiff = angleBetween(currentCameraAngle*57.2957795f, 57.2957795f*desiredCameraAngle);

		// move the current camera angle toward the desired camera angle
		currentCameraAngle += angleDesiredDiff*cameraBanding * (float)Math.PI/180f;
		
		// angleDiff is measured before the move above, so the hard limit checks the previous
		// angle, not the new one.
		if(angleDiff > hardMaxAngle)    currentCameraAngle = angleDirectlyBehindCar + hardMaxRadian;
		if(angleDiff < -hardMaxAngle)   currentCameraAngle = angleDirectlyBehindCar - hardMaxRadian;
	}
	
	protected void updateRaceCamera(float dt)
	{
		float targetAngleOffset = 0, targetDistanceOffset = 0, targetHeightOffset = 0, transitionSpeed = 0.1f, defaultLookAhead = 10, transitionStartDistance = 40, transitionDistance = 40, targetTransition = 1;
		
		// Drift is scaled to 0..1 at an average drift of 30. An average drift of 15 gives 0.5.
		float driftPercent = Math.min(Math.abs(this.lastAvgDrift[1]) / 30.0f, 1);

		updateRaceCameraData();


		float[] desiredCameraTarget = getPositionAheadOfCar(defaultLookAhead);

		// take a look at the current action
		for(int i=0;i<this.raceLine.actions.length;i++)
		{
						
			for(int j=0;j<this.raceLine.actions[i].length;j++) {
				if((		(segments[1] >= raceLine.actions[i][j].start) &&
							(segments[1] <= raceLine.actions[i][j].finish) ) ) {

					if(this.raceLine.actions[i][j].type == 0) {
						float length = this.lengths[1][segments[1]] - inSegPosition[1];
						float traversedLength = inSegPosition[1];
						for(int k=segments[1]+1; k<=this.raceLine.actions[i][j].finish;k++)
							length += this.lengths[1][k];
						
						float actionLength = 0;
						for(int k=this.raceLine.actions[i][j].start; k<=this.raceLine.actions[i][j].finish;k++)  {
							if(k > segments[1]) length += this.lengths[1][k];
							if(k < segments[1]) traversedLength += this.lengths[1][k];
							actionLength += this.lengths[1][k];
						}
						
						float t = traversedLength / actionLength;

						float f = 4*((t-0.5f)*(t-0.5f));

						float lower = 0.5f;
						float upper = 0.8f;
						// Action progress from 0.5 to 0.8 is remapped to 0..1. Progress 0.65 gives
						// t = 0.5 and a smoothstep of 3*0.25 - 2*0.125 = 0.5.
						t = Math.min(1f,Math.max(0f,(t-lower)/(upper-lower)));
						// smoothstep of the clamped progress through the action
						float transitionPercent = (float) (3*(t*t) - 2*(t*t*t));
						// When several actions cover the segment, the last matching one sets
						// targetTransition.
						targetTransition = transitionPercent;

						// The look-ahead uses the remapped t, not the smoothstep value.
						float positionAheadOfCar = length*t + (1-t)*defaultLookAhead;
						desiredCameraTarget = getPositionAheadOfCar(positionAheadOfCar);
					}

					else if(this.raceLine.actions[i][j].type == 1 && this.inStraightSection[1]) {
						float length = this.lengths[1][segments[1]] - inSegPosition[1];
						for(int k=segments[1]+1; k<=this.raceLine.actions[i][j].finish;k++) length += this.lengths[1][k];
						
						targetTransition = 0;
						if (length < transitionStartDistance)
						{
							// The transition starts 40 units before the action finishes and
							// reaches 1 at the end. With 20 units left it is (40-20)/40 = 0.5,
							// which pulls the camera in by an eighth of cameraDistanceFromCar.
							float transitionPercent = Math.min((transitionStartDistance-length)/transitionDistance,1.0f);
							targetTransition = transitionPercent;
							targetDistanceOffset += -this.cameraDistanceFromCar/4 * transitionPercent;
						}
					}
				}
			}
		}

		// adjust height on boost
		targetHeightOffset += cameraStraightBoostHeightOffset;

		// for straights, adjust the height
		if(inStraightSection[1])
			targetHeightOffset += -this.cameraDistanceFromCar/10.0f;

		// zoom out on drifts
		if(this.inDriftSection[1])
			targetDistanceOffset += 10.0f*(2+targetTransition);

		// adjust offsets based on drift
		float direction = 0;
		// This is the sign of the drift, left at 0 when there is no drift so the division is never
		// by zero.
		if(lastAvgDrift[1] != 0)
			direction = lastAvgDrift[1]/Math.abs(this.lastAvgDrift[1]);
		

		targetDistanceOffset += -this.cameraDistanceFromCar/5 * driftPercent;
		targetHeightOffset += -this.cameraHeightFromCar/3 * driftPercent;
		// The offset turns away from the drift, by up to 15 degrees when the transition is 0 and 5
		// degrees when it is 1, eased by sin of driftPercent.
		targetAngleOffset += (float)((5+10*(1-targetTransition))*(Math.PI/180.0f) * -direction * Math.sin(driftPercent * Math.PI / 2.0));

		
		
		float diff = targetDistanceOffset - this.cameraDistanceOffset;
		// With dt = 33 an offset moves 10% of the way per call, and with dt = 16 about 20.6%. dt
		// must be non-zero, and dt below 3.3 makes the factor exceed 1 and overshoot.
		this.cameraDistanceOffset += diff*transitionSpeed*33.0f/dt;

		diff = targetHeightOffset - this.cameraHeightOffset;
		this.cameraHeightOffset += diff*transitionSpeed*33.0f/dt;

		diff = targetAngleOffset - this.cameraAngleOffset;
		this.cameraAngleOffset += diff*transitionSpeed*33.0f/dt;

		// decay straight boost
		this.cameraStraightBoostHeightOffset += -this.cameraStraightBoostHeightOffset*0.01f*33.0f/dt;

		// convert the distance offsets into a position
		float distance = this.cameraDistanceFromCar + this.cameraDistanceOffset;
		float height = this.cameraHeightFromCar + this.cameraHeightOffset;


		float angle = currentCameraAngle + cameraAngleOffset;
		
		// now update the current camera position, based on the distance offset

		currentCameraPosition[0] = userCarPosition[0] + (float)(distance * Math.cos(angle));
		currentCameraPosition[1] = userCarPosition[1] + height;
		currentCameraPosition[2] = userCarPosition[2] + (float)(distance * Math.sin(angle));

		// The default target lies opposite the camera at the same distance from the car, on the
		// ground plane.
		currentCameraTarget[0] = userCarPosition[0] - (float)(distance * Math.cos(angle));
		currentCameraTarget[1] = (float)(0);
		currentCameraTarget[2] = userCarPosition[2] - (float)(distance * Math.sin(angle));

		// Straights force a full blend toward the look-ahead target. This is set after the offsets
		// so it only affects the target.
		if(this.inStraightSection[1])
			driftPercent = 1;
		
		float combined = (driftPercent*targetTransition);
		currentCameraTarget[0] = (1-combined)*currentCameraTarget[0] + (combined)*desiredCameraTarget[0];
		currentCameraTarget[2] = (1-combined)*currentCameraTarget[2] + (combined)*desiredCameraTarget[2];

		super.setLookAt(currentCameraTarget[0], currentCameraTarget[1], currentCameraTarget[2]);
		super.setCamera(currentCameraPosition[0], currentCameraPosition[1], currentCameraPosition[2]);
	}

	protected void updateFinishedCamera(float dt) {
		for(int i=0;i<3;i++){
			currentCameraPosition[i] += cameraVelocity[i]*0.95f;
			currentCameraTarget[i] += cameraTargetVelocity[i]*0.95f;
		}
		
		super.setLookAt(currentCameraTarget[0], currentCameraTarget[1], currentCameraTarget[2]);
		super.setCamera(currentCameraPosition[0], currentCameraPosition[1], currentCameraPosition[2]);
	}
	
	protected void updateScreenEffects(float dt) {
		
		if(speedLinesPostProcess != null) {
			speedLinesPostProcess.setEnabled(speedLinesEnabled);
			
			if(speedLinesEnabled) {
				// A new spike count between 10 and 20 is drawn every call.
				speedLinesPostProcess.fullscreenShaderQuad.setUniform("uNumSpikes", UniformValue.tempInstance(10+10*random.nextFloat()));
			} else {
				speedLinesPostProcess.fullscreenShaderQuad.setUniform("uNumSpikes", UniformValue.tempInstance(0.0f));
			}
		}
		
		if(zoomBlurPostProcess != null) {
			// The intensity eases 15% per call toward the target, independent of dt. Falling from
			// 1 to a target of 0, it drops below the 0.1 cutoff after 15 calls.
			zoomBlurIntensity = 0.85f*zoomBlurIntensity + 0.15f*zoomBlurTargetIntensity;
			zoomBlurPostProcess.fullscreenShaderQuad.setUniform("uIntensity", UniformValue.tempInstance(zoomBlurIntensity));
			zoomBlurPostProcess.setEnabled(zoomBlurIntensity > 0.1f);
		}
	}
	
	/**
	 * Marks that an AI action is used, with the given quality.
	 * @param quality Desired action quality.
	 */
	public void useAiAction(float quality) {
		aiAction = true;
		aiActionQuality = quality;
	}
	
	/**
	 * Make a car a ghost-car.
	 * @param user Index of the car.
	 */
	public void turnToGhost(int user) {
		Actor actor = actors[user];
		// A missing actor is ignored. Otherwise the car turns fully transparent at once, loses
		// solidity and moves to render priority -3.
		if(actor != null) {
			carIsGhost[user] = true;
			carTransparency[user] = 0.0f; carDesiredTransparency[user] = 0.0f;
			actor.modifyParameters("transparency", UniformValue.tempInstance(carTransparency[user]));
			
			// hide the components listed for ghost cars
			for(int i=0;i<GHOST_CAR_HIDDEN_COMPONENTS.length;i++) {
				actor.hideComponent(GHOST_CAR_HIDDEN_COMPONENTS[i]);
			}
			actor.setRenderPriority(-3);
			actor.setAllSolidity(false);
			
			// Components are re-sorted after the render priority change, and the dirty flag is
			// raised for later use.
			Collections.sort(components, componentSorter);
			componentsSortOrderDirtyFlag = true;
		}
	}
	
	/**
	 * Set the transparency a car should move towards.
	 * @param user Index of the car.
	 * @param transparency Desired level of transparency.
	 */
	public void fadeGhost(int user, float transparency) {
		// This only sets the target transparency. The value is neither clamped nor applied here.
		carDesiredTransparency[user] = transparency;
	}
	
	/**
	 * Has the player passed the end of the current action's exit zone?
	 * @return True if the player is beyond the exit zone of the current action.
	 */
	public boolean pastEndActionZone() {
		return pastEndActionZone(currentActionIndex);
	}
	
	/**
	 * True once car 1 is more than the zone size plus 2 beyond the last action's finish. With the
	 * finish at 500 and a zone of 20, that is past 522.
	 */
	public boolean pastEndActionZone(int i) {
		float playerPosition = this.racePositions[1];

		RaceLine.Action[] actions = this.raceLine.actions[i];
		float exitZoneStartPosition = this.raceLine.distanceFromStart[actions[actions.length-1].finish];
		return playerPosition > exitZoneStartPosition+calculateEntryExitZoneSize()+2;
	}

	/**
	 * Is the player within the exit zone of the current action?
	 * @return True if the player is within the zone around the end of the current action.
	 */
	public boolean inPrepareEndActionZone() {
		return inPrepareEndActionZone(currentActionIndex);
	}
	
	/**
	 * The zone is inclusive on both sides of the last action's finish. With the finish at 500 and
	 * a zone of 20, it runs from 480 to 520.
	 */
	public boolean inPrepareEndActionZone(int i) {
		float playerPosition = this.racePositions[1];
		
		RaceLine.Action[] actions = this.raceLine.actions[i];
		float exitZoneStartPosition = this.raceLine.distanceFromStart[actions[actions.length-1].finish];
		return (playerPosition >= exitZoneStartPosition-calculateEntryExitZoneSize()) && (playerPosition <= exitZoneStartPosition+calculateEntryExitZoneSize());
	}

	/**
	 * Has the player passed the start of an action's requirements?
	 * @return True if the player has passed the entry zone of the current action.
	 */
	public boolean pastStartActionZone() {
		return pastStartActionZone(currentActionIndex);
	}

	/**
	 * Measured from the first action's start. The action group must not be empty.
	 */
	public boolean pastStartActionZone(int i) {
		float playerPosition = this.racePositions[1];
		
		RaceLine.Action[] actions = this.raceLine.actions[i];
		float startActionZonePosition = this.raceLine.distanceFromStart[actions[0].start];
		return playerPosition >= startActionZonePosition+calculateEntryExitZoneSize();
	}
	
	public float getTimingQuality() {
		// Averages the absolute qualities, or returns 0 if either one is 0. Entry -0.4 and exit
		// 0.8 give 0.6.
		return (entryTimingQuality != 0 && exitTimingQuality != 0) ? Math.abs(entryTimingQuality)*0.5f + Math.abs(exitTimingQuality)*0.5f : 0;
	}


}
