/*
 * Field-less event signalling that the tutorial has finished.
 */
package ata.stingray.core.events.client;

public class TutorialFinishedEvent {

    public TutorialFinishedEvent(){}
}
