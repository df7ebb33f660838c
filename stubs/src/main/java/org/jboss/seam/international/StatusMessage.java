/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.international;

public class StatusMessage {

	public enum Severity {
		INFO, WARN, ERROR, FATAL
	}
}
