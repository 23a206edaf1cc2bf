/*
 * Turns a string action spec into an event object and posts it on the bus. The first element names
 * a nested class of TutorialActions, the remaining elements become String constructor arguments,
 * and reflection failures are logged rather than thrown.
 */
package ata.stingray.core.tutorial;

import android.util.Log;

import com.squareup.otto.Bus;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

class TutorialActionExecutor {
	private final String TAG = TutorialActionExecutor.class.getCanonicalName();
	private Bus bus;
	private String[] actionSpec;
	
	TutorialActionExecutor(Bus bus, String[] actions) {
		this.bus = bus;
		this.actionSpec = actions;
	}
	
	void execute() {
		// Parse action array
		try {
			// Expects at least one element; nested classes load by binary name, so
			// {"UnlockResourcesEvent", "3"} resolves TutorialActions$UnlockResourcesEvent.
			Class<?> eventClass = Class.forName(TutorialActions.class.getName() + "$" + actionSpec[0]);
			
			int numParameters = actionSpec.length - 1;
			// Stays null for a one-element spec, which getConstructor treats as an empty type
			// list, selecting the no-argument constructor.
			Class[] parameterTypes = null;
			if (numParameters > 0) {
				parameterTypes = new Class[numParameters];
				for (int i = 0; i < numParameters; i++) {
					parameterTypes[i] = String.class;
				}
			}
			Constructor<?> constructor = eventClass.getConstructor(parameterTypes);
			// The copied String[] is spread as the varargs array, one element per argument; an
			// exception from the constructor, such as parseInt on bad text, arrives wrapped in
			// InvocationTargetException.
			Object event = constructor.newInstance(Arrays.copyOfRange(actionSpec, 1, actionSpec.length));

			// Post event
			bus.post(event);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Tutorial action event class not found", e);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Tutorial action event constructor not found", e);
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Unable to invoke tutorial action event", e);
		} catch (InstantiationException e) {
			Log.e(TAG, "Unable to invoke tutorial action event", e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "Unable to invoke tutorial action event", e);
		}
	}
}
