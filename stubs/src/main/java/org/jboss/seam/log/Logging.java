/*
 * Stand-in for JBoss Seam 2's org.jboss.seam.log.Logging, written for this project from its callers.
 */
package org.jboss.seam.log;

public class Logging {

	public static Log getLog(Class<?> clazz) {
		return new Log(clazz);
	}

	public static LogProvider getLogProvider(Class<?> clazz) {
		return new LogProvider(clazz);
	}
}
