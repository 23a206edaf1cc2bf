// Stand-in for Dolby Audio Processing: the device has no Dolby processor, so none is handed out.
package com.dolby.dap;

import android.content.Context;

public class DolbyAudioProcessing {
    public enum PROFILE { MOVIE, MUSIC, GAME, VOICE }

    private DolbyAudioProcessing() {
    }

    /** There is no Dolby audio processing on this device. */
    public static DolbyAudioProcessing getDolbyAudioProcessing(Context context, PROFILE profile,
            OnDolbyAudioProcessingEventListener listener) {
        throw new UnsupportedOperationException("Dolby audio processing is not available on this device");
    }

    public void restartSession() {
    }

    public void suspendSession() {
    }
}
