/*
 * Drives in-race sound by posting audio events on an Otto bus instead of calling an audio engine
 * directly. setup must run before anything else: it stores the car, race line, main-thread handler
 * and city, then asks for the Race and Cars banks and the listed event sample data to be loaded.
 * teardown undoes this and also cancels the RPM fade started after the finish. During a race,
 * callers report engine RPM, drift and straight boosts, corners and track progress, and each call
 * becomes start, stop, one-shot or parameter events. The rpm field is shared between updateRpm and
 * the fade that raceFinish schedules on the handler.
 */
package ata.stingray.core.race.v2;

import android.os.Handler;

import ata.apekit.events.media.LoadAudioBankEvent;
import ata.apekit.events.media.LoadAudioEventSampleDataEvent;
import ata.apekit.events.media.SetAudioParameterEvent;
import ata.apekit.events.media.StartAudioInstanceEvent;
import ata.apekit.events.media.StartAudioOneShotEvent;
import ata.apekit.events.media.StopAudioInstanceEvent;
import ata.apekit.events.media.UnloadAudioBankEvent;
import ata.apekit.events.media.UnloadAudioEventSampleDataEvent;
import ata.stingray.core.resources.AudioConstants;
import ata.stingray.core.resources.techtree.CarType;

import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Controls in-race audio
 *
 */
public class RaceAudioHelper {
    public static final String PARAM_MASTER_MUSIC_DRIFT_QUALITY = "Drift_Quality";
    public static final String PARAM_MASTER_MUSIC_RACE_ACTION_POSITION = "Race_Action_Position";
    public static final String PARAM_DRIFT_QUALITY = "Drift_Quality";
    public static final String PARAM_STRAIGHT_QUALITY = "Drift_Quality";

    /**
     * Maps a judged action quality to the integer sent as the single parameter of the entry and
     * exit one-shots for drift and straight boosts.
     */
    public static enum QualityCategory {
        PERFECT(AudioConstants.RACE_ACTION_QUALITY_PERFECT),
        GOOD(AudioConstants.RACE_ACTION_QUALITY_GOOD),
        POOR(AudioConstants.RACE_ACTION_QUALITY_POOR);

        private int parameterValue;

        QualityCategory(int parameterValue) {
            this.parameterValue = parameterValue;
        }

        public int getParameterValue() {
            return parameterValue;
        }
    }

    private Bus bus;
    /**
     * Last engine RPM sent to the engine event; updateRpm sets it, and the finish fade lowers it
     * in place.
     */
    private float rpm;
    /**
     * RPM captured at the moment raceFinish is called, used only to derive targetRpm.
     */
    private float finishRpm;
    /**
     * Value the finish fade decays toward: 3000 below finishRpm, but never below zero.
     */
    private float targetRpm;
    private CarType currentCarType;
    private RaceLine raceLine;
    private int cityId;
    /**
     * Supplied by setup and used both for the repeating finish fade and for posting
     * action-position updates.
     */
    private Handler mainHandler;

    @Inject
    public RaceAudioHelper(Bus bus) {
        this.bus = bus;
    }

    public void setup(CarType currentCarType, RaceLine raceLine, Handler mainHandler, int cityId) {
        this.currentCarType = currentCarType;
        this.raceLine = raceLine;
        this.mainHandler = mainHandler;
        this.cityId = cityId;

        bus.post(new LoadAudioBankEvent("audio/Desktop/Race.bank", true));
        bus.post(new LoadAudioBankEvent("audio/Desktop/Cars.bank"));

        // Keep this list in step with the one unloaded in teardown, so that every loaded sample
        // set is released again.
        bus.post(new LoadAudioEventSampleDataEvent(new String[]{
                currentCarType.engineEvent,
                "Race_Avatar_Player_Anim",
                "Race_Avatar_Enemy_Anim",
                "Race_Boost_Drift_Entry",
                "Race_Boost_Drift_Anim",
                "Race_Boost_Drift_Exit",
                "Race_Boost_Straight_Entry",
                "Race_Boost_Straight_Anim",
                "Race_Boost_Straight_Exit",
                "Race_Car_NOS_Anim",
                "Race_Car_Drift_Anim"
        }));
    }

    public void teardown() {
        // Cancelling the fade first stops it from posting engine parameters after the engine event
        // has been stopped and unloaded.
        mainHandler.removeCallbacks(dopplerRpm);

        bus.post(new StopAudioInstanceEvent(currentCarType.engineEvent));

        bus.post(new UnloadAudioEventSampleDataEvent(new String[]{
                currentCarType.engineEvent,
                "Race_Avatar_Player_Anim",
                "Race_Avatar_Enemy_Anim",
                "Race_Boost_Drift_Entry",
                "Race_Boost_Drift_Anim",
                "Race_Boost_Drift_Exit",
                "Race_Boost_Straight_Entry",
                "Race_Boost_Straight_Anim",
                "Race_Boost_Straight_Exit",
                "Race_Car_NOS_Anim",
                "Race_Car_Drift_Anim"
        }));

        // Banks are unloaded by short name here, while setup loads them by file path.
        bus.post(new UnloadAudioBankEvent("Cars"));

        bus.post(new UnloadAudioBankEvent("Race"));
    }

    /**
     * Replaces the menu music with the race loop, tags the loop with the city, and starts the
     * engine at 1000 RPM before restoring best-quality parameters.
     */
    public void startRaceCountdown() {
        bus.post(new StopAudioInstanceEvent("Music"));

        bus.post(new StartAudioInstanceEvent("Race_Loop"));

        bus.post(new SetAudioParameterEvent.ByName("Race_Loop",
                AudioConstants.RACE_LOOP_CITY_PARAM, (float) cityId));

        bus.post(new StartAudioInstanceEvent(currentCarType.engineEvent));
        bus.post(new SetAudioParameterEvent.ByIndex(currentCarType.engineEvent, 1000.0f));

        resetActionQualityParameters();
    }

    /**
     * Keeps the value so that raceFinish can fade from the last reported RPM.
     */
    public void updateRpm(float rpm) {
        this.rpm = rpm;
        bus.post(new SetAudioParameterEvent.ByIndex(currentCarType.engineEvent, rpm));
    }

    /**
     * Example: finishing at 7000 RPM gives a target of 4000; finishing at 2000 RPM clamps the
     * target to 0.
     */
    public void raceFinish() {
        finishRpm = rpm;
        targetRpm = Math.max(0,finishRpm - 3000);
        // Starts the fade loop, which keeps reposting itself until teardown removes it.
        mainHandler.post(dopplerRpm);
    }

    /**
     * Each tick moves rpm 20% of the way toward targetRpm, e.g. 7000, then 6400, then 5920 toward
     * 4000. Once rpm is at or below the target, the tick keeps resending the same value.
     */
    private Runnable dopplerRpm = new Runnable() {
        @Override
        public void run() {
            if(rpm > targetRpm) {
                rpm = 0.8f * rpm + 0.2f * targetRpm;
            }

            bus.post(new SetAudioParameterEvent.ByIndex(currentCarType.engineEvent, rpm));

            // The loop reschedules itself unconditionally every 100 ms, so only removeCallbacks in
            // teardown ends it.
            mainHandler.postDelayed(dopplerRpm, 100);
        }
    };

    /**
     * Plays the entry sting with the entry quality and starts the looping boost sound, then resets
     * quality parameters so the new boost starts from the best values.
     */
    public void startStraight(QualityCategory straightEntryQuality) {
        bus.post(new StartAudioOneShotEvent("Race_Boost_Straight_Entry",
                new float[]{straightEntryQuality.getParameterValue()}));

        bus.post(new StartAudioInstanceEvent("Race_Boost_Straight_Anim"));

        resetActionQualityParameters();
    }

    /**
     * Stops the boost loop before playing the exit sting, which carries the quality of the whole
     * straight.
     */
    public void finishStraight(QualityCategory overallStraightQuality) {
        bus.post(new StopAudioInstanceEvent("Race_Boost_Straight_Anim"));

        bus.post(new StartAudioOneShotEvent("Race_Boost_Straight_Exit",
                new float[]{overallStraightQuality.getParameterValue()}));
    }

    public void startDrift(QualityCategory driftEntryQuality) {
        bus.post(new StartAudioOneShotEvent("Race_Boost_Drift_Entry",
                new float[]{driftEntryQuality.getParameterValue()}));

        bus.post(new StartAudioInstanceEvent("Race_Boost_Drift_Anim"));

        resetActionQualityParameters();
    }

    /**
     * Plays the exit sting carrying the quality of the whole drift, then stops the drift boost
     * loop.
     */
    public void finishDrift(QualityCategory overallDriftQuality) {
        bus.post(new StartAudioOneShotEvent("Race_Boost_Drift_Exit",
                new float[]{overallDriftQuality.getParameterValue()}));

        bus.post(new StopAudioInstanceEvent("Race_Boost_Drift_Anim"));
    }

    /**
     * Starts the corner drift loop and sets its indexed parameter to the maximum quality value.
     */
    public void enterCorner() {
        bus.post(new StartAudioInstanceEvent("Race_Car_Drift_Anim"));
        bus.post(new SetAudioParameterEvent.ByIndex("Race_Car_Drift_Anim",
                AudioConstants.RACE_ACTION_QUALITY_MAX));
    }

    public void exitCorner() {
        bus.post(new StopAudioInstanceEvent("Race_Car_Drift_Anim"));
    }

    /**
     * Fires a one-shot with no parameters, so nothing needs to be stopped afterwards.
     */
    public void nosExhaust() {
        bus.post(new StartAudioOneShotEvent("Race_Car_NOS_Anim"));
    }

    /**
     * Restores the race loop and the drift and boost loops to their best-quality values; the
     * countdown and the start of each boost call this.
     */
    public void resetActionQualityParameters() {
        bus.post(new SetAudioParameterEvent.ByName("Race_Loop", PARAM_DRIFT_QUALITY, AudioConstants.RACE_ACTION_QUALITY_MAX));
        bus.post(new SetAudioParameterEvent.ByIndex("Race_Car_Drift_Anim", AudioConstants.RACE_ACTION_QUALITY_MAX));
        bus.post(new SetAudioParameterEvent.ByName("Race_Boost_Drift_Anim", PARAM_STRAIGHT_QUALITY, AudioConstants.RACE_ACTION_QUALITY_PERFECT));
        bus.post(new SetAudioParameterEvent.ByName("Race_Boost_Straight_Anim", PARAM_STRAIGHT_QUALITY, AudioConstants.RACE_ACTION_QUALITY_PERFECT));
    }

    /**
     * When grace is true the value is forced to 0 without looking at the needle; otherwise it
     * comes from the needle position. The same value is sent to the corner drift loop, the drift
     * boost loop and the race loop.
     */
    public void updateDriftQuality(BalanceBarController.NeedleZone currentZone, float needlePosition, BalanceBarController.BalanceZone balanceZone, boolean grace) {
        float audioParam = grace ? 0 : calculateAudioDriftQualityParameter(currentZone, needlePosition, balanceZone);

        bus.post(new SetAudioParameterEvent.ByIndex("Race_Car_Drift_Anim", audioParam));
        bus.post(new SetAudioParameterEvent.ByName("Race_Boost_Drift_Anim", PARAM_DRIFT_QUALITY, audioParam));
        bus.post(new SetAudioParameterEvent.ByName("Race_Loop", PARAM_DRIFT_QUALITY, audioParam));
    }

    /**
     * Maps the needle onto a 0 to 3 scale that rises toward the zone centre: GOOD gives 2 to 3,
     * WARNING gives 1 to 2, and other zones give 0 to 1. Example: with safeStart 0.4, centre 0.5
     * and needle 0.45 in GOOD, the result is 2 + 0.05 / 0.1 = 2.5.
     */
    private float calculateAudioDriftQualityParameter(BalanceBarController.NeedleZone currentZone, float needlePosition, BalanceBarController.BalanceZone balanceZone) {
        // Depending on the current zone, the parameter should map to an intent to return there
        switch(currentZone) {
            case GOOD:
                if(needlePosition < balanceZone.center) {
                    return 2 + (needlePosition - balanceZone.getSafeStart()) / (balanceZone.center - balanceZone.getSafeStart());
                }
                else if(needlePosition > balanceZone.center) {
                    return 2 + (balanceZone.getSafeStop() - needlePosition) / (balanceZone.getSafeStop() - balanceZone.center);
                }
                else {
                    // A needle exactly on the centre scores the top value, 3.
                    return 3;
                }

            case WARNING:
                if(needlePosition < balanceZone.center) {
                    return 1 + (needlePosition - balanceZone.getWarningStart()) / (balanceZone.getSafeStart() - balanceZone.getWarningStart());
                }
                else if(needlePosition > balanceZone.center) {
                    return 1 + (balanceZone.getWarningStop() - needlePosition) / (balanceZone.getWarningStop() - balanceZone.getSafeStop());
                }

            // Outside the warning band the score is 0 at needle 0 on the left or needle 1 on the
            // right, and rises to 1 at the warning edges.
            default:
                if(needlePosition < balanceZone.center) {
                    return needlePosition / balanceZone.getWarningStart();
                }
                else if(needlePosition > balanceZone.center) {
                    return (1 - needlePosition) / (1 - balanceZone.getWarningStop());
                }
        }

        return 0;
    }

    /**
     * Index of the action group being tracked; it only ever moves forward.
     */
    private int actionIndex = 0;
    /**
     * Together with lastPostedParameter, this records the last value sent, so that repeat posts
     * can be skipped.
     */
    private int lastPostedActionIndex = 0;
    private float lastPostedParameter = 0;
    public void updateActionPosition(int currentActionIndex, int currentSegment, float currentInSegmentPosition) {
        // This sets a race action position parameter on the race loop channel.
        if(currentActionIndex > actionIndex) {
            actionIndex = currentActionIndex;
        }

        // Progress runs from the start point of the group's first action to the finish point of
        // its last action.
        if(actionIndex < raceLine.actions.length) {
            RaceLine.Action[] currentActions = raceLine.actions[actionIndex];
            RaceLine.Action startAction = currentActions[0];
            RaceLine.Action finishAction = currentActions[currentActions.length - 1];

            float startDistance = raceLine.distanceFromStart[startAction.start];
            float finishDistance = raceLine.distanceFromStart[finishAction.finish];

            float playerDistance = raceLine.distanceFromStart[currentSegment] + currentInSegmentPosition;

            // Example: if the group spans distances 100 to 300 and the player is at 250, the
            // parameter is 0.75; values below 0 or above 1 mean the player is before or past the
            // group.
            final float parameter = (playerDistance - startDistance) / (finishDistance - startDistance);

            // Post new value
            if(lastPostedActionIndex != actionIndex || (Math.abs(parameter - lastPostedParameter) > 0.1 && parameter >= -0.5 && parameter <= 1.5)) {
                // The value is captured as final so this runnable can post it later on the
                // handler's thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bus.post(new SetAudioParameterEvent.ByName("Race_Loop", "Race_Action_Position", parameter));
                    }
                });

                lastPostedActionIndex = actionIndex;
                lastPostedParameter = parameter;
            }

            // Once progress passes 1.5 the tracker moves to the next group by itself, but by this
            // path it never goes beyond index length - 2.
            if(parameter > 1.5 && actionIndex < raceLine.actions.length - 2) {
                actionIndex++;
            }
        }
    }
}
