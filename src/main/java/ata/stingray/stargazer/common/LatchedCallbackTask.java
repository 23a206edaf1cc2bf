package ata.stingray.stargazer.common;

/**
 * Blocks until the latch opens, then reports the outcome for o to the callback.
 */
public class LatchedCallbackTask implements Runnable {

    private ManagedObject o;
    private ErrorableCountdownLatch countDownLatch;
    private AsyncCallback cb;

    public LatchedCallbackTask(ManagedObject o,
                               ErrorableCountdownLatch countDownLatch,
                               AsyncCallback cb) {
        super();

        this.o = o;
        this.countDownLatch = countDownLatch;
        this.cb = cb;
    }

    @Override
    public void run() {

        // wait until the latch is released, then report the result.

        try {
            // This blocks whichever thread runs the task until the latch count reaches zero.
            this.countDownLatch.await();
        } catch (InterruptedException e) {
            // the latch was not released; keep the interrupt and report it as the error.
            Thread.currentThread().interrupt();
            if (cb != null)
                cb.onError(e, o);
            return;
        }

        // call the callback with the result of the event
        if (cb != null) {
            // This reads the exception the latch holds once it is released. A
            // null cb means nothing is reported.
            Exception e = countDownLatch.getException();
            if (e == null)
                cb.onFinish(o);
            else
                cb.onError(e, o);
        }
    }
}
