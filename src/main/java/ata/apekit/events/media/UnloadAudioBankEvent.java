/*
 * Requests unloading a named audio bank. unloadEventData defaults to true when only the name is
 * given.
 */
package ata.apekit.events.media;

public class UnloadAudioBankEvent {
    public final String bankName;
    public final boolean unloadEventData;

    public UnloadAudioBankEvent(String bankName) {
        this(bankName, true);
    }

    public UnloadAudioBankEvent(String bankName, boolean unloadEventData) {
        this.bankName = bankName;
        this.unloadEventData = unloadEventData;
    }
}
