/*
 * Runs asset work on a fixed pool of three threads over an unbounded LinkedBlockingDeque. Tasks
 * beyond three wait in the queue instead of being rejected for lack of room. Each pool thread
 * lowers its own priority to background before running tasks.
 */
package ata.apekit.asset;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class AssetExecuterService extends ThreadPoolExecutor {

    private static final int THREAD_COUNT = 3;

    public AssetExecuterService() {
        super(THREAD_COUNT, THREAD_COUNT, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(), new ThreadFactory() {
            @NotNull
            @Override
            public Thread newThread(Runnable runnable) {
                return new AssetThread(runnable);
            }
        });
    }

    private static class AssetThread extends Thread {
        public AssetThread(Runnable runnable) {
            super(runnable);
        }

        @Override
        public void run() {
            // The one-argument setThreadPriority applies to the calling thread, so it is called
            // inside run, on the pool thread itself.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }
}
