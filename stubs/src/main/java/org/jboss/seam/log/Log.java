/*
 * Stand-in for JBoss Seam 2's org.jboss.seam.log.Log, written for this project from its callers:
 * a log4j logger whose messages take {0}-style placeholders.
 */
package org.jboss.seam.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log {
	private final Logger logger;

	Log(Class<?> clazz) {
		logger = Logger.getLogger(clazz);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void trace(Object message, Object... params) {
		log(Level.TRACE, message, null, params);
	}

	public void trace(Object message, Throwable t, Object... params) {
		log(Level.TRACE, message, t, params);
	}

	public void debug(Object message, Object... params) {
		log(Level.DEBUG, message, null, params);
	}

	public void debug(Object message, Throwable t, Object... params) {
		log(Level.DEBUG, message, t, params);
	}

	public void info(Object message, Object... params) {
		log(Level.INFO, message, null, params);
	}

	public void info(Object message, Throwable t, Object... params) {
		log(Level.INFO, message, t, params);
	}

	public void warn(Object message, Object... params) {
		log(Level.WARN, message, null, params);
	}

	public void warn(Object message, Throwable t, Object... params) {
		log(Level.WARN, message, t, params);
	}

	public void error(Object message, Object... params) {
		log(Level.ERROR, message, null, params);
	}

	public void error(Object message, Throwable t, Object... params) {
		log(Level.ERROR, message, t, params);
	}

	private void log(Level level, Object message, Throwable t, Object[] params) {
		if (logger.isEnabledFor(level)) {
			logger.log(level, interpolate(String.valueOf(message), params), t);
		}
	}

	/** replaces each {n} by the n-th parameter */
	static String interpolate(String message, Object[] params) {
		// Only {n} placeholders are replaced in this stub, each by plain text replacement, so
		// "saved {0} of {1}" with 3 and 5 gives "saved 3 of 5"; Seam's own interpolation also
		// evaluates #{...} expressions in log messages.
		for (int i = 0; params != null && i < params.length; i++) {
			message = message.replace("{" + i + "}", String.valueOf(params[i]));
		}
		return message;
	}
}
