/*
 * Requests loading an audio bank file, optionally with a lookup file and its sample data. The
 * three shorter constructors all chain into the full one, filling null for a missing
 * lookupFileName and false for a missing loadSampleData flag. For example, new
 * LoadAudioBankEvent(name) equals new LoadAudioBankEvent(name, null, false).
 */
package ata.apekit.events.media;

public class LoadAudioBankEvent {
    public final String bankFileName;
    public final String lookupFileName;
    public final boolean loadSampleData;

    public LoadAudioBankEvent(String bankFileName) {
        this(bankFileName, null, false);
    }

    public LoadAudioBankEvent(String bankFileName, String lookupFileName) {
        this(bankFileName, lookupFileName, false);
    }

    public LoadAudioBankEvent(String bankFileName, boolean loadSampleData) {
        this(bankFileName, null, loadSampleData);
    }

    public LoadAudioBankEvent(String bankFileName, String lookupFileName, boolean loadSampleData) {
        this.bankFileName = bankFileName;
        this.lookupFileName = lookupFileName;
        this.loadSampleData = loadSampleData;
    }
}
