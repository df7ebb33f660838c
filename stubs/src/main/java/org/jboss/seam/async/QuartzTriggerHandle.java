/* Stand-in for JBoss Seam 2 (not served by any registry): the part of its API that the program uses. */
package org.jboss.seam.async;

import java.util.concurrent.ScheduledFuture;

/**
 * The schedule of an @Asynchronous call.
 */
public class QuartzTriggerHandle {

	private final ScheduledFuture<?> future;

	public QuartzTriggerHandle(ScheduledFuture<?> future) {
		this.future = future;
	}

	public void cancel() {
		future.cancel(false);
	}
}
