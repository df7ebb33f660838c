/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.log;

/**
 * The logger that {@code @Logger} injects; "{0}"-style parameters are filled in.
 */
public interface Log {
	boolean isDebugEnabled();

	void debug(Object message, Object... params);

	void debug(Object message, Throwable t, Object... params);

	void info(Object message, Object... params);

	void info(Object message, Throwable t, Object... params);

	void warn(Object message, Object... params);

	void warn(Object message, Throwable t, Object... params);

	void error(Object message, Object... params);

	void error(Object message, Throwable t, Object... params);
}
