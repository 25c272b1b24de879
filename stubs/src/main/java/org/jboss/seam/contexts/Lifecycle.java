/*
 * Stand-in for JBoss Seam 2's org.jboss.seam.contexts.Lifecycle, written for this project from its
 * callers. It keeps the application context and the per-thread event context of a call, and does
 * what the application server and Seam do at the application's start and stop: the components are
 * scanned, the persistence unit of META-INF/persistence.xml is opened, the @Startup components are
 * created; at stop the schedules are cancelled and the application components destroyed.
 * The built-in component "entityManager" is the call's persistence context: opened on first use
 * with a resource-local transaction begun, committed (rolled back when marked rollback-only) and
 * closed at the end of the call. @Asynchronous calls are scheduled here; each run is a call of its
 * own with its QuartzTriggerHandle as the context variable "timer".
 */
package org.jboss.seam.contexts;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.async.QuartzTriggerHandle;

public class Lifecycle {
	private static final Logger log = Logger.getLogger(Lifecycle.class);
	private static final String ENTITY_MANAGER = "entityManager";

	private static volatile Map<String, Object> application;
	private static final ThreadLocal<Map<String, Object>> event = new ThreadLocal<Map<String, Object>>();
	private static EntityManagerFactory entityManagerFactory;
	private static ScheduledExecutorService scheduler;

	public static synchronized void beginApplication() {
		Component.scan();
		entityManagerFactory = createEntityManagerFactory();
		scheduler = Executors.newScheduledThreadPool(2, runnable -> {
			Thread thread = new Thread(runnable, "asynchronous");
			thread.setDaemon(true);
			return thread;
		});
		application = Collections.synchronizedMap(new HashMap<String, Object>());
		beginCall();
		try {
			for (Component component : Component.all()) {
				if (component.isStartup()) {
					Component.getInstance(component.getName(), true);
				}
			}
		} finally {
			endCall();
		}
		log.info("application started");
	}

	public static synchronized void endApplication() {
		if (application == null) {
			return;
		}
		scheduler.shutdownNow();
		destroy(application);
		application = null;
		if (entityManagerFactory != null) {
			entityManagerFactory.close();
		}
		log.info("application stopped");
	}

	public static void beginCall() {
		event.set(new HashMap<String, Object>());
	}

	public static void endCall() {
		Map<String, Object> context = event.get();
		event.remove();
		if (context == null) {
			return;
		}
		EntityManager entityManager = (EntityManager) context.remove(ENTITY_MANAGER);
		try {
			destroy(context);
		} finally {
			if (entityManager != null) {
				endTransaction(entityManager);
			}
		}
	}

	/**
	 * @return the context of the scope, null for STATELESS
	 * @throws IllegalStateException when the context is not active
	 */
	public static Map<String, Object> getContext(ScopeType scope) {
		Map<String, Object> context = scope == ScopeType.STATELESS ? null
				: scope == ScopeType.APPLICATION ? application : event.get();
		if (context == null && scope != ScopeType.STATELESS) {
			throw new IllegalStateException("No active " + scope + " context");
		}
		return context;
	}

	/** a context variable that is no component: the call's own first, then the application's */
	public static Object lookup(String name) {
		Map<String, Object> context = getContext(ScopeType.EVENT);
		Object value = context.get(name);
		if (value == null && ENTITY_MANAGER.equals(name) && entityManagerFactory != null) {
			EntityManager entityManager = entityManagerFactory.createEntityManager();
			entityManager.getTransaction().begin();
			context.put(name, entityManager);
			return entityManager;
		}
		return value != null ? value : application.get(name);
	}

	/** sets a variable of the current call */
	public static void setEventVariable(String name, Object value) {
		getContext(ScopeType.EVENT).put(name, value);
	}

	/**
	 * Runs the work at when (at once when null), then every interval milliseconds when given, each
	 * time in a call of its own. A repeating schedule whose start has passed runs once at once and
	 * then at the next of its times when + k * interval.
	 */
	public static QuartzTriggerHandle schedule(String name, Date when, Long interval, Callable<?> work) {
		QuartzTriggerHandle handle = new QuartzTriggerHandle(name);
		Runnable run = () -> {
			beginCall();
			try {
				setEventVariable("timer", handle);
				work.call();
			} catch (Exception e) {
				log.error("asynchronous call " + name + " failed", e);
			} finally {
				endCall();
			}
		};
		long delay = when == null ? 0 : when.getTime() - System.currentTimeMillis();
		if (interval != null && delay < 0) {
			scheduler.execute(run);
			delay = interval + delay % interval;
		}
		Future<?> future = interval == null ? scheduler.schedule(run, Math.max(0, delay), TimeUnit.MILLISECONDS)
				: scheduler.scheduleAtFixedRate(run, delay, interval, TimeUnit.MILLISECONDS);
		handle.setFuture(future);
		return handle;
	}

	private static void destroy(Map<String, Object> context) {
		for (Map.Entry<String, Object> entry : context.entrySet()) {
			Component component = Component.forName(entry.getKey());
			if (component != null) {
				component.destroy(entry.getValue());
			}
		}
	}

	private static void endTransaction(EntityManager entityManager) {
		try {
			EntityTransaction transaction = entityManager.getTransaction();
			if (transaction.isActive()) {
				if (transaction.getRollbackOnly()) {
					transaction.rollback();
				} else {
					transaction.commit();
				}
			}
		} finally {
			entityManager.close();
		}
	}

	/**
	 * The persistence unit named in META-INF/persistence.xml, none when there is no such file; system
	 * properties of the javax.persistence and hibernate namespaces override its properties.
	 */
	private static EntityManagerFactory createEntityManagerFactory() {
		try (InputStream in = Lifecycle.class.getResourceAsStream("/META-INF/persistence.xml")) {
			if (in == null) {
				return null;
			}
			String unit = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("persistence-unit").item(0).getAttributes()
					.getNamedItem("name").getNodeValue();
			Map<String, String> overrides = new HashMap<String, String>();
			for (String key : System.getProperties().stringPropertyNames()) {
				if (key.startsWith("javax.persistence.") || key.startsWith("hibernate.")) {
					overrides.put(key, System.getProperty(key));
				}
			}
			return Persistence.createEntityManagerFactory(unit, overrides);
		} catch (Exception e) {
			throw new IllegalStateException("Could not open the persistence unit", e);
		}
	}
}
