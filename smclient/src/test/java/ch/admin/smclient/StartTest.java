/*
 * Starts the application once against a temporary home that holds one active mandant with two
 * domains, then checks the timers the scheduler component holds and how registered threads are
 * handled by age. Two sleeper threads are registered with start times 181 and 179 minutes back, on
 * either side of three hours, and the tests expect only the older one to be stopped and removed
 * from the registry.
 */
package ch.admin.smclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.util.ThreadRegistry;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.ServletLifecycle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start as the host runs it: the application begins and SchedulerStarter schedules.
 */
class StartTest {

	/**
	 * Static initializers start both sleepers when the class loads, so they are already running
	 * when start() registers them.
	 */
	private static final Thread OLD = sleeper();
	private static final Thread YOUNG = sleeper();

	@BeforeAll
	static void start() throws Exception {
		TestHome.create();
		System.setProperty("ch.admin.smclient.startupWaitMillis", "3600000");
		ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> {
			Mandant mandant = new Mandant();
			mandant.setSedexId(TestHome.SEDEX_ID);
			mandant.setActive(true);
			mandant.getDomains().add(em.find(Domain.class, "eCH-0058v4"));
			mandant.getDomains().add(em.find(Domain.class, "standard"));
			em.persist(mandant);
			return null;
		});
		Map<Thread, Date> threads = ServicesUtil.getComponent(ThreadRegistry.class).getThreads();
		threads.put(OLD, DateUtils.addMinutes(new Date(), -181));
		threads.put(YOUNG, DateUtils.addMinutes(new Date(), -179));
		ServletLifecycle.beginApplication();
	}

	@AfterAll
	static void stop() {
		ServletLifecycle.endApplication();
		// OLD is expected to be stopped already; interrupting YOUNG ends its 60-second sleep
		// instead of leaving the thread running.
		YOUNG.interrupt();
	}

	private static Thread sleeper() {
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				// interrupted by the supervisor
			}
		});
		thread.start();
		return thread;
	}

	@Test
	void startSchedulesTheSupervisorAndOneCheckPerConfiguredDomain() {
		SchedulerStarter starter = (SchedulerStarter) Component.getInstance("schedulerStarter");
		assertEquals(1, starter.jobSupervisorTimer.size());
		// Two, matching the two domains added to the mandant in start().
		assertEquals(2, starter.messageCheckTimer.size());
	}

	@Test
	void supervisorStopsAThreadOlderThanThreeHours() throws Exception {
		// A sleeper only ends before its 60 seconds are up if it is interrupted, so OLD finishing
		// within this 10-second wait shows that something stopped it.
		OLD.join(10000);
		assertFalse(OLD.isAlive());
		Map<Thread, Date> threads = ServicesUtil.getComponent(ThreadRegistry.class).getThreads();
		assertFalse(threads.containsKey(OLD));
		assertTrue(threads.containsKey(YOUNG) && YOUNG.isAlive());
	}
}
