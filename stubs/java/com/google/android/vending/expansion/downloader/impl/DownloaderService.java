// Stand-in for the Play expansion downloader's service: fetches missing expansion files from the game server stand-in.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the game server stand-in (meta-data ata.apekit.BaseUrl) which expansion files this app
 * needs: GET <BaseUrl>/expansion/ answers one "<file name> <byte size>" line per file. Each file
 * not yet saved with that size is fetched from GET <BaseUrl>/expansion/<file name> into
 * Helpers.generateSaveFileName. State and progress go to the connected client. A failed download
 * is retried by an alarm to getAlarmReceiverClassName(). No licence check is made here.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final String TAG = "DownloaderService";
    private static final String META_BASE_URL = "ata.apekit.BaseUrl";
    private static final long RETRY_DELAY_MS = 60 * 1000L;

    private final IStub mServiceStub = DownloaderServiceMarshaller.CreateStub(this);
    private volatile IDownloaderClient mClient;
    private volatile int mState = IDownloaderClient.STATE_CONNECTING;
    private volatile DownloadProgressInfo mProgress;
    private volatile Thread mThread;
    private PendingIntent mPendingIntent;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceStub.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)) {
            mPendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        }
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    download();
                }
            }, TAG);
            mThread.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        IDownloaderClient client = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        mClient = client;
        client.onDownloadStateChanged(mState);
        if (mProgress != null) {
            client.onDownloadProgress(mProgress);
        }
    }

    private void setState(int state) {
        mState = state;
        IDownloaderClient client = mClient;
        if (client != null) {
            client.onDownloadStateChanged(state);
        }
    }

    private void setProgress(DownloadProgressInfo progress) {
        mProgress = progress;
        IDownloaderClient client = mClient;
        if (client != null) {
            client.onDownloadProgress(progress);
        }
    }

    private void download() {
        setState(IDownloaderClient.STATE_CONNECTING);
        try {
            String baseUrl = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(META_BASE_URL);
            List<String> names = new ArrayList<String>();
            List<Long> sizes = new ArrayList<Long>();
            long total = 0;
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    open(baseUrl + "/expansion/").getInputStream(), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length < 2) {
                        continue;
                    }
                    long size = Long.parseLong(parts[1]);
                    if (!Helpers.doesFileExist(this, parts[0], size, true)) {
                        names.add(parts[0]);
                        sizes.add(size);
                        total += size;
                    }
                }
            } finally {
                reader.close();
            }

            setState(IDownloaderClient.STATE_DOWNLOADING);
            long done = 0;
            long reported = 0;
            long startTime = SystemClock.uptimeMillis();
            byte[] buf = new byte[256 * 1024];
            for (int i = 0; i < names.size(); i++) {
                File file = new File(Helpers.generateSaveFileName(this, names.get(i)));
                file.getParentFile().mkdirs();
                InputStream in = open(baseUrl + "/expansion/" + names.get(i)).getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        if (done - reported < buf.length && done < total) {
                            continue;
                        }
                        reported = done;
                        long elapsed = Math.max(1, SystemClock.uptimeMillis() - startTime);
                        float speed = (float) done / elapsed;
                        setProgress(new DownloadProgressInfo(total, done,
                                (long) ((total - done) / speed), speed));
                    }
                } finally {
                    in.close();
                    out.close();
                }
                if (!Helpers.doesFileExist(this, names.get(i), sizes.get(i), true)) {
                    throw new IOException(names.get(i) + ": size differs from " + sizes.get(i));
                }
            }
            setState(IDownloaderClient.STATE_COMPLETED);
        } catch (Exception e) {
            Log.e(TAG, "expansion download failed", e);
            setState(IDownloaderClient.STATE_FAILED);
            scheduleRetry();
        }
        mThread = null;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + ": HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    private void scheduleRetry() {
        Intent intent = new Intent();
        intent.setClassName(this, getAlarmReceiverClassName());
        intent.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, mPendingIntent);
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, alarm);
    }
}
