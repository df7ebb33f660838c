package ch.admin.smclient;

import java.util.Date;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;

/**
 * Purges the messages of a mandant that stayed deleted longer than its keep.deleted.time.
 */
@Name("deletedMessageCheck")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class DeletedMessageCheck {

	@Logger
	Log log;

	@Asynchronous
	public QuartzTriggerHandle checkDeteled(String sedexId, @Expiration Date when, @IntervalDuration long interval) {
		throw new UnsupportedOperationException("issue 9");
	}
}
