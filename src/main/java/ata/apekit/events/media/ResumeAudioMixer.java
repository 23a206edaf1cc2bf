/*
 * Empty marker object requesting that the audio mixer resume. It holds no data.
 */
package ata.apekit.events.media;

public class ResumeAudioMixer {
}
