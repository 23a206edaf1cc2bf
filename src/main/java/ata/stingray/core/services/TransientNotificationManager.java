/*
 * Holds display notifications in a first-in, first-out list while disabled and posts them straight
 * to the bus while enabled. Enable events switch the state, optionally after a delay. Turning it
 * on flushes the backlog, and turning it off makes later notifications queue again.
 */
package ata.stingray.core.services;

import android.os.Handler;

import ata.stingray.core.events.client.transients.DisplayTransientNotification;
import ata.stingray.core.events.client.transients.EnableTransientNotificationEvent;
import ata.stingray.core.events.client.transients.EnqueueTransientNotificationEvent;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * Only start sending {@link DisplayTransientNotification} events after an
 * {@link EnableTransientNotificationEvent} is received. This class delays sending of the
 * {@link DisplayTransientNotification} until then.
 *
 */
@Singleton
public class TransientNotificationManager {

   private LinkedList<DisplayTransientNotification> pendingEvent;
   private boolean enabled = false;
   private Bus bus;
   /**
    * Created on the constructing thread, so delayed enable switches run on that thread's looper.
    */
   private Handler handler = new Handler();

   @Inject
   public TransientNotificationManager(Bus bus) {
      this.bus = bus;
      pendingEvent = new LinkedList<DisplayTransientNotification>();
      this.bus.register(this);
   }

   private void dispatchEvent() {
      // Shares the lock with the enqueue path so adding and draining do not interleave.
      synchronized (this) {
         while (!pendingEvent.isEmpty()) {
            bus.post(pendingEvent.remove());
         }
      }
   }

   private void setTransientEnabled (boolean e) {
      enabled = e;
      if (enabled) {
         dispatchEvent();
      }
   }

   @Subscribe
   public void onEnableTransientNotificationEvent(final EnableTransientNotificationEvent ev) {
      // A positive delay in milliseconds defers the switch on the handler; zero or a negative
      // delay applies it at once.
      if (ev.delay > 0) {
         handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               setTransientEnabled(ev.enable);
            }
         }, ev.delay);
      } else {
         setTransientEnabled(ev.enable);
      }
   }

   @Subscribe
   public void onEqueueTransientNotification (EnqueueTransientNotificationEvent ev) {
      if (enabled) {
         bus.post(ev.transientEvent);
      } else {
         synchronized (this) {
            pendingEvent.add(ev.transientEvent);
         }
      }
   }
}
