package ata.stingray.app;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the game's expansion files; started by LaunchActivity and DownloadAlarmReceiver.
 */
public class StingrayDownloaderService extends DownloaderService {

    /**
     * No licence key is made: this empty placeholder grants nothing, so no licence check can
     * pass with it.
     */
    private static final String PUBLIC_KEY = "";

    private static final byte[] SALT = new byte[]{
            7, -42, 19, 88, -3, 54, -101, 12, 66, -27, 91, -8, 33, 120, -64, 5, 47, -77, 2, 100
    };

    @Override
    public String getPublicKey() {
        return PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return DownloadAlarmReceiver.class.getName();
    }
}
