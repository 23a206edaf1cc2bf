package ata.stingray.stargazer.common;

import java.util.concurrent.CountDownLatch;

/**
 * A CountDownLatch that also carries the first error reported by the tasks counting it down.
 */
public class ErrorableCountdownLatch extends CountDownLatch {

    private Exception exception = null;

    public ErrorableCountdownLatch(int count) {
        super(count);
    }

    /**
     * Only the first error is kept.
     */
    public synchronized void setException(Exception e) {
        if (exception == null) {
            exception = e;
        }
    }

    /**
     * Null when no task reported an error.
     */
    public synchronized Exception getException() {
        return exception;
    }
}
