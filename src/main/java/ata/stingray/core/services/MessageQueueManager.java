/*
 * Holds one pending message queue per message runtime class, shared through the singleton.
 * Producers call enqueueMessage, which creates the queue on first use. When a QueueChangedEvent
 * subclass is registered for that class, it also posts a new instance of that event on the bus
 * carrying the queue. Consumers either peek with getQueue or take the whole queue with
 * processQueue, after which the next enqueue starts a fresh queue.
 */
package ata.stingray.core.services;

import com.squareup.otto.Bus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
public class MessageQueueManager {
    private ConcurrentHashMap<Class, Queue> queueMap = new ConcurrentHashMap<Class, Queue>();
    /**
     * Keyed by exact runtime class, so a message of a subclass does not trigger a notification
     * registered for its superclass.
     */
    private HashMap<Class, Class<? extends QueueChangedEvent>> notificationMap = new HashMap<Class, Class<? extends QueueChangedEvent>>();

    private Bus bus;

    public abstract static class QueueChangedEvent<T> {
        /**
         * The queue the new message was added to.
         */
        public Queue<T> queue;
    }

    @Inject
    public MessageQueueManager(Bus bus) {
        this.bus = bus;
    }

    @NotNull
    public <T> Queue<T> getQueue(Class<T> clazz) {
        Queue<T> queue = queueMap.get(clazz);
        // The fallback list is not stored, so anything added to it never reaches enqueued
        // messages.
        if(queue == null) {
            return new LinkedList<T>();
        }
        return queue;
    }

    @NotNull
    public <T> Queue<T> processQueue(Class<T> clazz) {
        Queue<T> existingQueue;
        synchronized (queueMap) {
            // Removing under the same lock as enqueue means each message lands either in the
            // returned queue or in a new one.
            existingQueue = queueMap.remove(clazz);
        }
        if(existingQueue == null) {
            existingQueue = new LinkedList<T>();
        }
        return existingQueue;
    }

    public <T> void enqueueMessage(T message) {
        Class messageClass = message.getClass();

        Queue<T> newQueue = new ConcurrentLinkedQueue<T>();
        Queue<T> queue;
        synchronized (queueMap) {
            // putIfAbsent returns the existing queue, or null when the freshly built queue has
            // just been stored.
            queue = queueMap.putIfAbsent(messageClass, newQueue);
            if(queue == null) queue = newQueue;

            queue.add(message);
        }

        Class<? extends QueueChangedEvent> notificationClass = notificationMap.get(messageClass);
        if(notificationClass != null) {
            try {
                // Requires a public no-argument constructor; any reflection failure is printed and
                // swallowed, and the message stays queued.
                QueueChangedEvent event = notificationClass.getConstructor().newInstance();
                event.queue = queue;
                bus.post(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public <T> void setNotificationType(Class<T> messageClass, Class<? extends QueueChangedEvent<T>> notificationClass) {
        notificationMap.put(messageClass, notificationClass);
    }

    public void removeNotificationType(Class messageClass){
        notificationMap.remove(messageClass);
    }
}
