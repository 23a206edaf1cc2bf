/*
 * Makes sure the expansion file is on disk and intact before it logs in. If the file is missing,
 * onCreate starts the download service and keeps a stub. The stub is connected and disconnected
 * with the activity lifecycle. Through it the service reports progress, shown as a percentage, and
 * state changes. A finished download, or a file already present, leads to a background CRC check
 * of every zip entry. A good result loads the file into the asset manager and calls the inherited
 * attemptLogin, and errors are shown in dialogs that either retry or finish the activity.
 */
package ata.stingray.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import ata.apekit.events.LoginFailedEvent;
import ata.apekit.util.ApeUtility;
import ata.stingray.R;
import ata.stingray.app.fragments.common.GeneralErrorDialogFragment;
import ata.stingray.core.StingrayAssetManager;

import butterknife.InjectView;
import butterknife.Views;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.squareup.otto.Subscribe;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.inject.Inject;

public class LaunchActivity extends ata.apekit.app.LaunchActivity implements IDownloaderClient {
    private static final String TAG = LaunchActivity.class.getCanonicalName();

    @Inject
    StingrayAssetManager stingrayAssetManager;
    @Inject
    ApeUtility mApeUtility;

    @InjectView(R.id.splash_loading_status)
    TextView statusView;

    /** Tracking variables **/
    private IStub mDownloaderClientStub;
    /**
     * Read after each chunk during CRC validation; when true the background check stops and
     * reports failure.
     */
    private boolean mCancelValidation;
    private IDownloaderService mRemoteService;
    /**
     * Set from the validation result on the UI thread; onResume only attempts login once this is
     * true.
     */
    private boolean expansionFileExist;
    /**
     * Weight given to the newest speed sample in the running average, e.g. average 100 and sample
     * 200 give 0.005*200 + 0.995*100 = 100.5 bytes/ms.
     */
    private static final float SMOOTHING_FACTOR = 0.005F;
    /**
     * Expected expansion files, each with its main flag, version and byte size; both the delivery
     * check and the validation compare files on disk against these values.
     */
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true,
                    22,
                    87700655L)
    };

    /**
     * Describes one expected expansion file; its fields are final and set only in the constructor.
     */
    static private class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        setContentView(R.layout.activity_launch);
        // Must follow setContentView, because the injector looks statusView up in the inflated
        // layout.
        Views.inject(this);

        if (!expansionFilesDelivered()) { // Step-1: Go and Download a file
            try {
                Intent launchIntent = getIntent();
                // Copies the launch action and categories, so the download notification reopens
                // this activity in the same way; CLEAR_TOP avoids stacking a second copy.
                Intent intentToLaunchThisActivityFromNotification =
                        new Intent(this, LaunchActivity.class);
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build the PendingIntent used to open this activity from
                // Notification
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0,
                                intentToLaunchThisActivityFromNotification,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, StingrayDownloaderService.class);

                // The stub exists only when a download was actually started; while it is null,
                // onStart, onStop and onResume skip binding, and no download callbacks reach this
                // activity.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // Build the IStub used to bind to the service.
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(
                            this,
                            StingrayDownloaderService.class);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        } else { // Step-2: File present, validate the zip contents
            validateXAPKZipFiles();
        }

    }

    /**
     * Connect the stub to our service on start.
     */
    @Override
    protected void onStart() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    /**
     * Disconnect the stub from our service on stop
     */
    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }

        // On the first pass, validation calls attemptLogin itself; this covers later resumes once
        // the file has already been validated.
        if (expansionFileExist) attemptLogin();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registers this activity's messenger with the service so that progress and state changes
        // are sent back here.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.v(TAG, "DownloadStateChanged : " + getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
        // Only completion acts, by starting validation; every other state is just logged.
        switch (newState) {
            case STATE_COMPLETED:
                validateXAPKZipFiles();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Multiplying before dividing keeps integer precision, e.g. 43,850,327 of 87,700,655 bytes
        // gives 4,385,032,700 / 87,700,655 = 50.
        long percents = (progress.mOverallProgress * 100) / progress.mOverallTotal;
        // Without braces only setText is guarded by the null check; the log line below runs every
        // time.
        if (statusView != null)
            statusView.setText("Updating resources: " + Long.toString(percents) + "% done...");
            Log.v(TAG, "DownloadProgress:" + Long.toString(percents) + "%");
    }


    /**
     * Checks whether every expansion file exists with its expected size.
     * @return true if all expansion files are present
     */
    private boolean expansionFilesDelivered() {
        boolean result = false;

        // Returns false at the first file whose name and size check fails; an empty list would
        // return true.
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
                return result;
        }
        result = true;

        return result;
    }

    private void validateXAPKZipFiles() {
        // doInBackground runs on a worker thread, while onPostExecute runs on the UI thread, where
        // it is safe to show dialogs and touch fields.
        AsyncTask<Object, DownloadProgressInfo, Boolean> task = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                expansionFileExist = result;
                // A missing or corrupt file is fatal: dismissing or cancelling the dialog both
                // finish the activity.
                if (!result) {
                    GeneralErrorDialogFragment invalidDialogFragment = GeneralErrorDialogFragment.newInstance(
                            "Resource file is missing or damaged", "Okay", false);
                    invalidDialogFragment.setListener(new GeneralErrorDialogFragment.GeneralErrorDialogFragmentDismissListener() {
                        @Override
                        public void onDismiss() {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
                    invalidDialogFragment.show(getSupportFragmentManager(), GeneralErrorDialogFragment.TAG);
                    return;
                }
                // Loads the first listed file's version into the asset manager; on failure the
                // dialog lets a dismiss go on to login, while a cancel finishes.
                if (!stingrayAssetManager.setExpansionVersion(xAPKS[0].mFileVersion, 0)) {
                    GeneralErrorDialogFragment errorDialogFragment = GeneralErrorDialogFragment.newInstance(
                            "Can't load resource file", "Okay", false);
                    errorDialogFragment.setListener(new GeneralErrorDialogFragment.GeneralErrorDialogFragmentDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Proceed with login anyway
                            attemptLogin();
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
                    errorDialogFragment.show(getSupportFragmentManager(), GeneralErrorDialogFragment.TAG);
                } else {
                    attemptLogin();
                }
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (XAPKFile xf : xAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(LaunchActivity.this, xf.mIsMain, xf.mFileVersion);
                    // Checks existence and size again here, since the download may have just
                    // completed; the name is then turned into a full path for opening.
                    if (!Helpers.doesFileExist(LaunchActivity.this, fileName, xf.mFileSize, false))
                        return false;
                    fileName = Helpers.generateSaveFileName(LaunchActivity.this, fileName);
                    ZipResourceFile zrf;
                    // A 256 KiB (262,144 byte) buffer is allocated for each expansion file and
                    // reused for all of that file's entries.
                    byte[] buf = new byte[1024 * 256];
                    try {
                        zrf = new ZipResourceFile(fileName);
                        ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                        /**
                         * First calculate the total compressed length
                         */
                        long totalCompressedLength = 0;
                        // The sum of compressed lengths is the denominator for the progress
                        // figures published below.
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            totalCompressedLength += entry.mCompressedLength;
                        }
                        float averageVerifySpeed = 0;
                        long totalBytesRemaining = totalCompressedLength;
                        long timeRemaining;
                        /**
                         * Then calculate a CRC for every file in the Zip file,
                         * comparing it to what is stored in the Zip directory.
                         * Note that for compressed Zip files we must extract
                         * the contents to do this comparison.
                         */
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            // Entries whose stored CRC is -1 are skipped without being read.
                            if (-1 != entry.mCRC32) {
                                long length = entry.mUncompressedLength;
                                CRC32 crc = new CRC32();
                                DataInputStream dis = null;
                                try {
                                    dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
                                    long startTime = SystemClock.uptimeMillis();
                                    while (length > 0 ) {
                                        // Reads at most one buffer at a time, e.g. an entry of
                                        // 600,000 bytes is read as 262,144, 262,144 and then
                                        // 75,712.
                                        int seek = (int) (length > buf.length ? buf.length : length);
                                        dis.readFully(buf, 0, seek);
                                        crc.update(buf, 0, seek);
                                        length -= seek;
                                        long currentTime = SystemClock.uptimeMillis();
                                        long timePassed = currentTime - startTime;
                                        if (timePassed > 0) {
                                            // Speed is measured in bytes per millisecond for the
                                            // chunk just read; chunks that finished within the
                                            // same millisecond produce no sample.
                                            float currentSpeedSample = (float) seek / (float) timePassed;
                                            // The first sample seeds the average directly, because
                                            // smoothing from zero would start the estimate near
                                            // zero.
                                            if (0 != averageVerifySpeed) {
                                                averageVerifySpeed =
                                                        SMOOTHING_FACTOR * currentSpeedSample +
                                                                (1 - SMOOTHING_FACTOR) *
                                                                        averageVerifySpeed;
                                            } else {
                                                averageVerifySpeed = currentSpeedSample;
                                            }
                                            totalBytesRemaining -= seek;
                                            // Remaining time in milliseconds is the bytes left
                                            // divided by the smoothed speed.
                                            timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                            this.publishProgress(new DownloadProgressInfo(
                                                    totalCompressedLength,
                                                    totalCompressedLength - totalBytesRemaining,
                                                    timeRemaining, averageVerifySpeed));
                                        }
                                        // Resetting the start time makes each speed sample cover
                                        // only one chunk.
                                        startTime = currentTime;
                                        if (mCancelValidation)
                                            return false;
                                    }
                                    // A mismatch against the CRC stored in the zip directory fails
                                    // the whole validation at once.
                                    if (crc.getValue() != entry.mCRC32) {
                                        Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName);
                                        Log.e("LVLDL", "In file: " + entry.getZipFileName());
                                        return false;
                                    }
                                } finally {
                                    // The finally block closes the stream even when the loop
                                    // returns early on cancel or a CRC mismatch.
                                    if (null != dis) {
                                        dis.close();
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(TAG, e.toString());
                        // Any I/O error while opening or reading the zip counts as invalid files.
                        return false;
                    }
                }
                return true;
            }
        };
        // The parameter is ignored by doInBackground; execute only starts the task.
        task.execute(new Object());
    }

    @Subscribe
    public void onLoginFailure (LoginFailedEvent ev) {
        String errorMessage;
        // Network failures get a fixed message; other errors use the server's exception text.
        if (ev.error.isNetworkError()) {
            errorMessage = "Could not connect to server";
        } else {
            errorMessage = mApeUtility.getServerExceptionString(ev.error);
        }
        GeneralErrorDialogFragment errorDialogFragment = GeneralErrorDialogFragment.newInstance(
                "Failed to login\n" + errorMessage, "Retry", true);
        // A dismiss, from the Retry button, tries the login again, while a cancel closes the
        // activity.
        errorDialogFragment.setListener(new GeneralErrorDialogFragment.GeneralErrorDialogFragmentDismissListener() {
            @Override
            public void onDismiss() {
                attemptLogin();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
        errorDialogFragment.show(getSupportFragmentManager(), GeneralErrorDialogFragment.TAG);
    }

    @Override
    public void onBackPressed() {
        // Back presses are consumed
    }
}
