/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.log;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.seam.core.Interpolator;

/**
 * Writes through java.util.logging.
 */
public final class Logging implements Log, LogProvider {

	private final Logger logger;

	private Logging(String category) {
		this.logger = Logger.getLogger(category);
	}

	public static LogProvider getLogProvider(Class<?> clazz) {
		return new Logging(clazz.getName());
	}

	public static Log getLog(Class<?> clazz) {
		return new Logging(clazz.getName());
	}

	private void log(Level level, Object message, Throwable t, Object... params) {
		if (logger.isLoggable(level)) {
			// Only {0}-style parameters are filled in here; #{...} expressions stay as written in
			// this stub, unlike Seam's log, which interpolates them.
			logger.log(level, Interpolator.format(String.valueOf(message), params), t);
		}
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void debug(Object message, Object... params) {
		log(Level.FINE, message, null, params);
	}

	public void debug(Object message, Throwable t, Object... params) {
		log(Level.FINE, message, t, params);
	}

	public void info(Object message, Object... params) {
		log(Level.INFO, message, null, params);
	}

	public void info(Object message, Throwable t) {
		log(Level.INFO, message, t);
	}

	public void info(Object message, Throwable t, Object... params) {
		log(Level.INFO, message, t, params);
	}

	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	public void warn(Object message, Object... params) {
		log(Level.WARNING, message, null, params);
	}

	public void warn(Object message, Throwable t, Object... params) {
		log(Level.WARNING, message, t, params);
	}

	public void error(Object message, Object... params) {
		log(Level.SEVERE, message, null, params);
	}

	public void error(Object message, Throwable t, Object... params) {
		log(Level.SEVERE, message, t, params);
	}
}
