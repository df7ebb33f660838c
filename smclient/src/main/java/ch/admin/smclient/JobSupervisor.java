/*
 * Periodically scans the registry's map of threads to their recorded start times and interrupts
 * every thread whose start lies more than three hours in the past, logging its stack trace and
 * removing its entry from the returned map; Seam runs the check asynchronously.
 */
package ch.admin.smclient;

import ch.admin.smclient.util.ThreadRegistry;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;

/**
 * Checks whether all threads have finished after 3 hours at most.
 *
 */
@Name("jobSupervisor")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class JobSupervisor {

    private static final int HOURS = 3;

    @Logger
    Log log;

    @In
    private ThreadRegistry threadRegistry;

    @Asynchronous
    public QuartzTriggerHandle checkJobStates(@Expiration Date when, @IntervalDuration Long interval) {
        log.debug("Checking job states...");
        Map<Thread, Date> threads = threadRegistry.getThreads();
        // stop thread, which were running too long
        threads.entrySet().removeIf(this::isTooOld);
        return null;
    }

    private boolean isTooOld(Map.Entry<Thread, Date> entry) {
        Thread t = entry.getKey();
        Date date = entry.getValue();
        // A thread registered four hours ago gets an expiration one hour in the past, so it is
        // stopped; exactly at expiration it is kept, because the comparison is strict.
        Date expiration = DateUtils.addHours(date, HOURS);
        boolean shouldStopThread = expiration.compareTo(new Date()) < 0;

        if (shouldStopThread) {
            try {
                log.error("Stacktrace from stopped Thread ({0}): {1}", t, printStackTrace(t.getStackTrace()));
                t.interrupt();
                return true;
            } catch (ThreadDeath td) {
                log.error("A thread ({0}) was running for over {1} hours and will be stopped immediately. The following ThreadDeath exception is expected!", t, HOURS);
                throw td;
            }
        }
        return false;
    }

    private String printStackTrace(StackTraceElement[] stackTrace) {
        String eol = System.getProperty("line.separator");
        // Reserves 128 characters per frame, so 10 frames start at 1280.
        StringBuilder sb = new StringBuilder(stackTrace.length << 7);
        for (StackTraceElement stackTraceElement : stackTrace) {
            sb.append(stackTraceElement).append(eol);
        }
        return sb.toString();
    }

}
