/*
 * Keeps one instance of each manager subclass per thread, in a two-level map from thread ID to
 * class hash code to instance. getInstanceOfClass looks up the calling thread's entry and, on a
 * miss, builds the instance reflectively through a parameterless constructor, even a private one,
 * then stores it. killCache and killCacheForThread only drop the references, so the next lookup
 * builds a fresh instance.
 */
package ata.stingray.stargazer.managers;

import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The engine's superclass for type-separated singletons, cached per thread.
 */

public abstract class SingletonManager {

    /**
     * The outer key is the thread ID from android.os.Process.myTid; the inner key is the manager
     * Class's hashCode.
     */
    private static SparseArray<SparseArray<SingletonManager>> INSTANCES = new SparseArray<SparseArray<SingletonManager>>();

    private synchronized static SingletonManager getManagerClass(Class managerClass, int threadID) {
        synchronized (SingletonManager.class) {
            if (INSTANCES.get(threadID) != null && INSTANCES.get(threadID).get(managerClass.hashCode()) != null) {
                return INSTANCES.get(threadID).get(managerClass.hashCode());
            }
            return null;
        }
    }

    private synchronized static void putManagerClass(Class managerClass, int threadID, SingletonManager instance) {
        synchronized (SingletonManager.class) {
            if (INSTANCES.get(threadID) == null) {
                INSTANCES.put(threadID, new SparseArray<SingletonManager>());
            }
            INSTANCES.get(threadID).put(managerClass.hashCode(), instance);
        }
    }

    /**
     * If construction throws one of the caught reflection exceptions, null is returned and nothing
     * is stored, so the next call tries again.
     */
    protected static <T extends SingletonManager> T getInstanceOfClass(Class managerClass, int threadID) {
        SingletonManager cachedInstance = getManagerClass(managerClass, threadID);
        if (cachedInstance == null) {
            Constructor[] ctors = managerClass.getDeclaredConstructors();
            Constructor ctor = null;
            // Prefer the no-argument constructor; otherwise the last declared one is used
            for (int i = 0; i < ctors.length; i++) {
                ctor = ctors[i];
                if (ctor.getGenericParameterTypes().length == 0) break;
            }
            try {
                // Needed because subclasses such as ShaderManager and ReloadManager declare
                // private constructors.
                ctor.setAccessible(true);
                cachedInstance = (T) ctor.newInstance();
            } catch (InstantiationException | InvocationTargetException | IllegalAccessException e) {
                return (T) cachedInstance;
            }
            putManagerClass(managerClass, threadID, cachedInstance);
            return (T) cachedInstance;
        }
        return (T) cachedInstance;
    }

    protected static <T extends SingletonManager> T getInstanceOfClass(Class managerClass) {
        return getInstanceOfClass(managerClass, android.os.Process.myTid());
    }

    /**
     * Clears every thread's managers, unlike killCacheForThread, which empties only one thread's
     * inner map.
     */
    public synchronized static void killCache() {
        INSTANCES.clear();
    }

    public synchronized static void killCacheForThread(int threadID) {
        if (INSTANCES.get(threadID) != null) {
            INSTANCES.get(threadID).clear();
        }
    }

}
