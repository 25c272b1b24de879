/*
 * Stand-in for JBoss Seam 2's org.jboss.seam.core.Events, written for this project from its
 * callers: an event is delivered to every @Observer method of its type, on the component's instance
 * (created when missing), with the event's arguments.
 */
package org.jboss.seam.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.jboss.seam.Component;
import org.jboss.seam.annotations.Observer;

public class Events {
	private static final Events instance = new Events();

	public static Events instance() {
		return instance;
	}

	public void raiseEvent(String type, Object... parameters) {
		for (Component component : Component.all()) {
			for (Method method : component.methods(Observer.class)) {
				if (Arrays.asList(method.getAnnotation(Observer.class).value()).contains(type)) {
					try {
						method.invoke(Component.getInstance(component.getName(), true), parameters);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						throw new RuntimeException("observer of " + type + " failed", e.getCause());
					}
				}
			}
		}
	}
}
