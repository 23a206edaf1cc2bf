// Host fix for Otto under Robolectric: finds @Subscribe/@Produce methods without Robolectric's private method copies.
package com.squareup.otto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric keeps each method of an instrumented class (such as MediaManager, whose natives the
 * audio stand-in answers) twice: the public one and a private "$$robo$$" copy holding the body,
 * both with the method's annotations. Otto refuses a private @Subscribe method, so this finder
 * passes over the copies and otherwise applies Otto's rules.
 */
@Implements(className = "com.squareup.otto.AnnotatedHandlerFinder", isInAndroidSdk = false)
public class ShadowAnnotatedHandlerFinder {

    @Implementation
    protected static void loadAnnotatedMethods(Class<?> listenerClass,
            Map<Class<?>, Method> producerMethods, Map<Class<?>, Set<Method>> subscriberMethods) {
        // Unlike Otto, which throws separate messages for an interface event type and for a
        // non-public method, this check throws one combined message for either case.
        for (Method method : listenerClass.getDeclaredMethods()) {
            if (method.isBridge() || method.getName().startsWith("$$robo$$")) {
                continue;
            }
            if (method.isAnnotationPresent(Subscribe.class)) {
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length != 1) {
                    throw new IllegalArgumentException("Method " + method
                            + " has @Subscribe annotation but requires a single argument.");
                }
                Class<?> eventType = parameters[0];
                if (eventType.isInterface() || !Modifier.isPublic(method.getModifiers())) {
                    throw new IllegalArgumentException("Method " + method
                            + " has @Subscribe annotation but is not public or takes an interface.");
                }
                Set<Method> methods = subscriberMethods.get(eventType);
                if (methods == null) {
                    methods = new HashSet<Method>();
                    subscriberMethods.put(eventType, methods);
                }
                methods.add(method);
            } else if (method.isAnnotationPresent(Produce.class)) {
                Class<?> eventType = method.getReturnType();
                // Otto checks each of these four @Produce conditions separately, each with its own
                // message, while this check throws one shared message for all of them.
                if (method.getParameterTypes().length != 0 || eventType == Void.TYPE
                        || eventType.isInterface() || !Modifier.isPublic(method.getModifiers())) {
                    throw new IllegalArgumentException("Method " + method
                            + " has @Produce annotation but is not a public method returning a class.");
                }
                if (producerMethods.containsKey(eventType)) {
                    throw new IllegalArgumentException("Producer for type " + eventType + " has already been registered.");
                }
                producerMethods.put(eventType, method);
            }
        }
        Map<Class<?>, Map<Class<?>, Method>> producersCache =
                ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                        ShadowAnnotatedHandlerFinder.class.getClassLoader(),
                        "com.squareup.otto.AnnotatedHandlerFinder"), "PRODUCERS_CACHE");
        Map<Class<?>, Map<Class<?>, Set<Method>>> subscribersCache =
                ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
                        ShadowAnnotatedHandlerFinder.class.getClassLoader(),
                        "com.squareup.otto.AnnotatedHandlerFinder"), "SUBSCRIBERS_CACHE");
        producersCache.put(listenerClass, producerMethods);
        subscribersCache.put(listenerClass, subscriberMethods);
    }
}
