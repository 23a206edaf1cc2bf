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
            // ignored; the result is reported below either way.
        }

        // call the callback with the result of the event
        if (cb != null) {
            // After an interrupt, this reads whatever exception the latch holds at that moment. A
            // null cb means nothing is reported.
            Exception e = countDownLatch.getException();
            if (e == null)
                cb.onFinish(o);
            else
                cb.onError(e, o);
        }
    }
}
