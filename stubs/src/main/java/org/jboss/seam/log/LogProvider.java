/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.log;

public interface LogProvider {
	void debug(Object message);

	void info(Object message, Throwable t);

	void warn(Object message);
}
