package ch.admin.smclient;

import ch.admin.smclient.service.DomainParameters;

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
 * Imports the message zips of a mandant's inbox of one domain.
 */
@Name("newMessageCheck")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class NewMessageCheck {

	@Logger
	Log log;

	@Asynchronous
	public QuartzTriggerHandle update(String sedexId, DomainParameters domain, @Expiration Date when, @IntervalDuration Long interval) {
		throw new UnsupportedOperationException("issue 9");
	}
}
