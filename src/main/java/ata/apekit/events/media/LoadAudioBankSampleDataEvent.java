/*
 * Requests loading the sample data of one audio bank, named by bankName.
 */
package ata.apekit.events.media;

public class LoadAudioBankSampleDataEvent {
    public final String bankName;

    public LoadAudioBankSampleDataEvent(String bankName) {
        this.bankName = bankName;
    }
}
