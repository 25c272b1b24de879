/*
 * Stand-in for JBoss Seam 2's org.jboss.seam.Component, written for this project from its callers:
 * the application's components (the classes annotated @Name), and the lookup, creation, injection
 * and destruction of their instances in the contexts that Lifecycle keeps. A component with
 * @Asynchronous methods is handed out as a subclass whose calls to them are scheduled instead of run.
 */
package org.jboss.seam;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Startup;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.log.Logging;

public class Component {
	private static final Map<String, Component> components = new ConcurrentHashMap<String, Component>();

	private final String name;
	private final Class<?> beanClass;
	private final ScopeType scope;
	private final boolean autoCreate;
	private final boolean startup;
	private final Class<?> proxyClass;

	private Component(Class<?> beanClass) {
		this.beanClass = beanClass;
		name = beanClass.getAnnotation(Name.class).value();
		Scope scopeAnnotation = beanClass.getAnnotation(Scope.class);
		scope = scopeAnnotation == null ? ScopeType.EVENT : scopeAnnotation.value();
		autoCreate = beanClass.isAnnotationPresent(AutoCreate.class);
		startup = beanClass.isAnnotationPresent(Startup.class);
		proxyClass = hasAsynchronousMethods() ? new ByteBuddy().subclass(beanClass)
				.method(ElementMatchers.isAnnotatedWith(Asynchronous.class))
				.intercept(InvocationHandlerAdapter.of((proxy, method, args) -> schedule(method, args)))
				.make().load(beanClass.getClassLoader()).getLoaded() : null;
	}

	/** registers every class annotated @Name on the class path */
	public static void scan() {
		components.clear();
		try (ScanResult result = new ClassGraph().enableAnnotationInfo().scan()) {
			for (Class<?> beanClass : result.getClassesWithAnnotation(Name.class.getName()).loadClasses()) {
				Component component = new Component(beanClass);
				components.put(component.name, component);
			}
		}
	}

	public static Collection<Component> all() {
		return components.values();
	}

	public static Component forName(String name) {
		return components.get(name);
	}

	public static Object getInstance(String name) {
		return getInstance(name, true);
	}

	/**
	 * @return the instance in the component's context, created when missing and create is set or
	 *         the component is @AutoCreate; for a name that is no component, the context variable
	 */
	public static Object getInstance(String name, boolean create) {
		Lifecycle.getContext(ScopeType.APPLICATION);
		Component component = components.get(name);
		if (component == null) {
			return Lifecycle.lookup(name);
		}
		return component.getInstance(create || component.autoCreate);
	}

	public static Object getInstance(Class<?> clazz) {
		return getInstance(getComponentName(clazz), true);
	}

	public static Object getInstance(Class<?> clazz, ScopeType scope) {
		Component component = components.get(getComponentName(clazz));
		if (component.scope != scope) {
			throw new IllegalArgumentException(component.name + " is not in the " + scope + " context");
		}
		return component.getInstance(true);
	}

	private static String getComponentName(Class<?> clazz) {
		Name name = clazz.getAnnotation(Name.class);
		if (name == null) {
			throw new IllegalArgumentException("No @Name annotation for class: " + clazz.getName());
		}
		return name.value();
	}

	public String getName() {
		return name;
	}

	public boolean isStartup() {
		return startup;
	}

	private Object getInstance(boolean create) {
		Map<String, Object> context = Lifecycle.getContext(scope);
		if (context == null) {
			return newInstance(proxyClass);
		}
		synchronized (context) {
			Object instance = context.get(name);
			if (instance == null && create) {
				instance = newInstance(proxyClass);
				context.put(name, instance);
				if (scope == ScopeType.APPLICATION) {
					org.apache.log4j.Logger.getLogger(Component.class).info("created component " + name);
				}
			}
			return instance;
		}
	}

	/**
	 * A new instance with its @In and @Logger fields set, after which its @Create methods run. In a
	 * scheduling proxy a required @In may stay empty: the scheduled run gets a plain instance.
	 */
	private Object newInstance(Class<?> proxy) {
		try {
			Object bean = (proxy == null ? beanClass : proxy).getDeclaredConstructor().newInstance();
			for (Class<?> c = beanClass; c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					In in = field.getAnnotation(In.class);
					if (in != null) {
						String variable = in.value().isEmpty() ? field.getName() : in.value();
						Object value = getInstance(variable, in.create());
						if (value == null && in.required() && proxy == null) {
							throw new IllegalStateException("@In attribute requires non-null value: " + name + "." + variable);
						}
						field.setAccessible(true);
						field.set(bean, value);
					} else if (field.isAnnotationPresent(Logger.class)) {
						field.setAccessible(true);
						field.set(bean, Logging.getLog(beanClass));
					}
				}
			}
			callLifecycleMethods(bean, Create.class);
			return bean;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not instantiate Seam component: " + name, e);
		}
	}

	/** runs the @Destroy methods of an instance */
	public void destroy(Object bean) {
		try {
			callLifecycleMethods(bean, Destroy.class);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not destroy Seam component: " + name, e);
		}
	}

	private void callLifecycleMethods(Object bean, Class<? extends Annotation> type) throws ReflectiveOperationException {
		for (Method method : methods(type)) {
			method.setAccessible(true);
			try {
				method.invoke(bean);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
						: new IllegalStateException(e.getCause());
			}
		}
	}

	/** the component's methods, its superclasses' included, that carry the annotation */
	public List<Method> methods(Class<? extends Annotation> type) {
		List<Method> result = new ArrayList<Method>();
		for (Class<?> c = beanClass; c != Object.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.isAnnotationPresent(type)) {
					result.add(method);
				}
			}
		}
		return result;
	}

	private boolean hasAsynchronousMethods() {
		return !methods(Asynchronous.class).isEmpty();
	}

	/** schedules a call of an @Asynchronous method at its @Expiration, every @IntervalDuration ms */
	private Object schedule(Method method, Object[] args) {
		Date when = null;
		Long interval = null;
		Annotation[][] annotations = method.getParameterAnnotations();
		for (int i = 0; i < args.length; i++) {
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof Expiration) {
					when = (Date) args[i];
				} else if (annotation instanceof IntervalDuration) {
					interval = (Long) args[i];
				}
			}
		}
		return Lifecycle.schedule(name + "." + method.getName(), when, interval,
				() -> method.invoke(newInstance(null), args));
	}
}
