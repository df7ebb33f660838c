/*
 * Registers the partial-message, dead-letter-queue and queue-statistics JAX-RS resources under the
 * REST path seam/resource/rest.
 */
package ch.admin.smclient.service.webservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("seam/resource/rest")
public class ApplicationConfig extends Application {

	@Override
	public Set<Class<?>> getClasses() {
		final Set<Class<?>> resources = new HashSet<Class<?>>();
		// Each call builds a new set, and a resource class is published only when it is added
		// here.
		resources.addAll(Arrays.asList(PartialMessageResource.class, DLQResource.class, QueueStatsResource.class));
		return resources;
	}

}
