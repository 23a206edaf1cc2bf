/*
 * Builds Retrofit callbacks that report outcomes as Otto bus events, so callers subscribe to event
 * types instead of writing callbacks. A blocking callback posts a show-loading event as soon as it
 * is constructed and a hide-loading event on success or failure. On failure the event class is
 * instantiated reflectively to carry the RetrofitError, then routed by cause.
 */
package ata.apekit.util;

import ata.apekit.events.AuthenticationError;
import ata.apekit.events.DisplayLoadingEvent;
import ata.apekit.events.NoActveConnection;
import ata.apekit.events.ResponseEvent;

import com.squareup.otto.Bus;

import dagger.ObjectGraph;

import java.net.UnknownHostException;

import javax.inject.Inject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Creates retrofit callbacks that post events on the bus. An EventCallback
 * posts the response object on success and an instance of the event class
 * carrying the RetrofitError on failure.
 * 
 * Ex.
 * 	target.createResource(stuff, cb.forEvent(Returned.class));
 * 	target.createResource(stuff, cb.forEvent(Returned.class, true));
 */
public class CallbackCreator {
	@Inject Bus bus;
	@Inject ObjectGraph objectGraph;
	
	public <T extends ResponseEvent> EventCallback<T> forEvent(Class<T> type) {
		return forEvent(type, false);
	}
	
	public <T extends ResponseEvent> EventCallback<T> forEvent(Class<T> type, boolean blocking) {
		return new EventCallback<T>(bus, objectGraph, type, blocking);
	}
	
	
	public static class EventCallback<T extends ResponseEvent> implements Callback<T> {
		protected Bus bus;
		protected ObjectGraph objectGraph;
		/**
		 * Needs an accessible no-argument constructor, because failure() instantiates it to carry
		 * the error.
		 */
		protected Class<T> clazz;
		protected boolean blocking;
		
		public EventCallback(Bus bus, ObjectGraph objectGraph, Class<T> type, boolean blocking) {
			this.bus = bus;
			this.objectGraph = objectGraph;
			this.clazz = type;
			this.blocking = blocking;
			
			if (blocking) {
				// 0: show loading indicator
				this.bus.post(new DisplayLoadingEvent(0));
			}
		}

		@Override
		public void success(T object, Response response)
		{
			bus.post(object);
			if (blocking)
			{	
				// 1: hide loading indicator
				bus.post(new DisplayLoadingEvent(1));
			}
		}

		@Override
		public void failure(RetrofitError error)
		{
			// Loading is hidden before instantiation, so the indicator is cleared even if
			// newInstance throws.
			if (blocking) {
				bus.post(new DisplayLoadingEvent(1));
			}
			
			T result;
			try {
				result = clazz.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			result.error = error;
			
			// Checked in order: an unknown host becomes NoActveConnection, an HTTP 401 becomes
			// AuthenticationError wrapping the event, and anything else posts the event itself.
			// Network errors carry no response, hence the null check.
			if (UnknownHostException.class.isInstance(result.error.getCause())) {
				bus.post(new NoActveConnection());
			} else if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
				bus.post(new AuthenticationError(result));
			} else {
				bus.post(result);
			}
		}
	}
}
