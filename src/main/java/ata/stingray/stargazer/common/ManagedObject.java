package ata.stingray.stargazer.common;

import com.crashlytics.android.Crashlytics;

// Managed objects go between uninitialized and several steps of loading and finally ready.

public abstract class ManagedObject {

    // give each managed object a unique id,
    // so that it can be put in maps and slow but thread safe structures
    private static synchronized int nextId() {
        // Ids start at 0 and are unique per process. They are taken when the field initializer
        // runs, before any subclass constructor.
        int id;
        synchronized(ManagedObject.class) {
            id = managedObjectIdIncrement++;
        }
        return id;
    }
    private static int managedObjectIdIncrement = 0;
    public final int objectId = nextId();

    public enum State {
        UNINITIALIZED, // can be used, goes to first step in loading process
        LOADING_FROM_DISK, // used during loading process
        ERROR_LOADING_FROM_DISK, // used when loading process ends in an error
        TRANSFERRING_TO_GPU, // can be used
        ERROR_TRANSFERRING_TO_GPU, // takes on value when transportation process ends in an error
        READY, // takes on value when transportation process ends cleanly
        RELEASED // takes on value after the object has been released
    };
    /**
     * Subclasses move this through the State steps. hasError() and isReady() read it directly.
     */
    protected State state = State.UNINITIALIZED;
    protected Exception error = null;

    protected ManagedObject() { }

    // default, just release()
    public void freeMemory() { release(); }

    public abstract void transferToGPU();
    public abstract void renew();
    public abstract void release();

    /**
     * The exception is always sent to Crashlytics. It is stored, and the state changed, only while
     * LOADING_FROM_DISK or TRANSFERRING_TO_GPU; in any other state it is not kept.
     */
    public void setError(Exception e) {
        Crashlytics.setString("ManagedObject.java", e.toString());
        if (state == State.LOADING_FROM_DISK) {
            state = State.ERROR_LOADING_FROM_DISK;
            error = e;
        } else if (state == State.TRANSFERRING_TO_GPU) {
            state = State.ERROR_TRANSFERRING_TO_GPU;
            error = e;
        }
    }

    public Exception getError() { return error; }
    /**
     * This is true only for the two error states. A RELEASED object reports no error even if error
     * is set.
     */
    public boolean hasError() { return state == State.ERROR_LOADING_FROM_DISK || state == State.ERROR_TRANSFERRING_TO_GPU; }

    // readable booleans to use
    public boolean isReady() { return state == State.READY; }
    public boolean ready() {
        return isReady();
    }
}
