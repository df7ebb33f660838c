/*
 * Runs on the scheduler once per mandant. It reads the mandant's keep.deleted.time and turns it
 * into a cutoff date. Inside one transaction it selects the DELETED-folder messages changed before
 * that cutoff, then deletes their Audit rows, their GroupedMessageAudit rows and finally the
 * messages. The zip files of the selected messages are removed from disk only after the
 * transaction returns, so a transaction that throws leaves every file in place.
 */
package ch.admin.smclient;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Property;
import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.service.PropertyRepository;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.util.ServicesUtil;
import ch.admin.smclient.webbeans.admin.PropertyUpdateBean.DBProperties;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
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
 * Purges the messages of a mandant that stayed deleted longer than its keep.deleted.time: their
 * rows, audits and zips. The property counts days since the message's last change (its move to
 * DELETED); a mandant without the property, or with a value that is not a whole number of days of
 * at least 0, keeps its deleted messages.
 */
@Name("deletedMessageCheck")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class DeletedMessageCheck {

	@Logger
	Log log;

	@In
	PropertyRepository propertyRepository;

	/**
	 * Seam runs the call asynchronously, starting at when and repeating every interval
	 * milliseconds.
	 */
	@Asynchronous
	public QuartzTriggerHandle checkDeleted(String sedexId, @Expiration Date when, @IntervalDuration long interval) {
		Property property = propertyRepository.findByName(sedexId, DBProperties.KEEP_DELETED.getValue());
		// A missing property and a blank or non-numeric value all give -1. For example " 30 "
		// trims to 30, "abc" gives -1 and "-5" stays -5, so every case but the first ends in the
		// early return below.
		int days = property == null ? -1 : NumberUtils.toInt(StringUtils.trim(property.getValue()), -1);
		if (days < 0) {
			log.info("{0}: no valid {1} (days), deleted messages are kept", sedexId, DBProperties.KEEP_DELETED.getValue());
			return null;
		}
		// With days 30 the limit is now minus 30 days; with days 0 it is now, so every DELETED
		// message changed before this moment is purged.
		Date limit = DateUtils.addDays(new Date(), -days);
		List<Message> messages = ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> {
			List<Message> old = em.createQuery("select m from Message m where m.mandant.sedexId = :sedexId and m.folder = :folder and m.lastChange < :limit", Message.class)
					.setParameter("sedexId", sedexId).setParameter("folder", MailboxFolder.DELETED).setParameter("limit", limit).getResultList();
			List<Long> ids = old.stream().map(Message::getId).collect(Collectors.toList());
			if (!ids.isEmpty()) {
				// Audit and GroupedMessageAudit rows point at their message, so they are deleted
				// before the messages they reference.
				em.createQuery("delete from Audit a where a.message.id in :ids").setParameter("ids", ids).executeUpdate();
				em.createQuery("delete from GroupedMessageAudit g where g.message.id in :ids").setParameter("ids", ids).executeUpdate();
				em.createQuery("delete from Message m where m.id in :ids").setParameter("ids", ids).executeUpdate();
			}
			// The selected entities are returned so that their zip paths can still be read once
			// the transaction has finished.
			return old;
		});
		for (Message message : messages) {
			// deleteQuietly neither throws nor stops the loop when a message has no location or
			// its file is already gone.
			FileUtils.deleteQuietly(message.getMessageLocation());
		}
		log.info("{0}: {1} deleted messages older than {2} days purged", sedexId, messages.size(), days);
		return null;
	}
}
