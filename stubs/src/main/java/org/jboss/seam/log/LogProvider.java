/*
 * Stand-in for JBoss Seam 2's org.jboss.seam.log.LogProvider, written for this project from its
 * callers: a plain log4j logger.
 */
package org.jboss.seam.log;

import org.apache.log4j.Logger;

public class LogProvider {
	private final Logger logger;

	LogProvider(Class<?> clazz) {
		logger = Logger.getLogger(clazz);
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void warn(Object message) {
		logger.warn(message);
	}
}
