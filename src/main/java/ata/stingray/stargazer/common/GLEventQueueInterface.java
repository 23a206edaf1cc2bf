package ata.stingray.stargazer.common;

// This class is how any class that needs the ability to queue actions on the GL thread
// gets access to that thread.
// Without a registered instance, events run immediately on the calling thread.

public abstract class GLEventQueueInterface {
    private static GLEventQueueInterface INSTANCE = null;

    /**
     * Without a registered instance, each call returns a new fallback object that runs the event
     * synchronously on the calling thread, not the GL thread.
     */
    public static GLEventQueueInterface getGLEventQueueInterface() {
        return INSTANCE == null ?
            new GLEventQueueInterface() {
                @Override
                public void queueOnGLThread(Runnable event) {
                    event.run();
                }
            }
            : INSTANCE;
    }

    public static void setGLEventQueueInterface(GLEventQueueInterface i) {
        INSTANCE = i;
    }

    /**
     * This lets callers tell whether queueOnGLThread will actually defer work.
     */
    public static boolean hasGLEventQueueInterface() {
        return INSTANCE != null;
    }

    public abstract void queueOnGLThread(Runnable event);
}
