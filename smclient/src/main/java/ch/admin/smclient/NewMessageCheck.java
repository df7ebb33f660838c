/*
 * Runs on the scheduler for one mandant and one domain. It records the running thread in the
 * shared ThreadRegistry, lists the zip files lying directly in the mandant's inbox of that domain,
 * and imports them one by one. Each import reads the message XML out of the zip, turns it into a
 * Message, moves the zip into the mandant's messages folder and persists the message through
 * AuditTrail as RECEIVED in the INBOX folder. A failure on one zip is logged, that zip is moved to
 * the failed folder, and the loop goes on with the next.
 */
package ch.admin.smclient;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.AuditTrail;
import ch.admin.smclient.service.DirectoryRepository;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.util.ThreadRegistry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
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
 * Imports the message zips of a mandant's inbox of one domain: each zip is kept in the mandant's
 * messages folder and recorded as a RECEIVED message in its INBOX; a zip that cannot be imported
 * is moved to its failed folder.
 */
@Name("newMessageCheck")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class NewMessageCheck {

	@Logger
	Log log;

	@In
	ThreadRegistry threadRegistry;

	@In
	DirectoryRepository directoryRepository;

	@In
	MandantRepository mandantRepository;

	@In
	MessageHandler messageHandler;

	@In
	AuditTrail auditTrail;

	@Asynchronous
	public QuartzTriggerHandle update(String sedexId, DomainParameters domain, @Expiration Date when, @IntervalDuration Long interval) {
		// The thread is registered with its start time for the length of the run; the finally
		// block removes it even when listing the inbox throws.
		threadRegistry.getThreads().put(Thread.currentThread(), new Date());
		try {
			File inbox = directoryRepository.getSmclientInbox(sedexId, new Domain(domain.getName()));
			Mandant mandant = mandantRepository.findById(sedexId);
			// false keeps the listing to the inbox itself, without its subfolders.
			for (File zip : FileUtils.listFiles(inbox, new String[] { "zip" }, false)) {
				importMessage(sedexId, mandant, zip);
			}
		} finally {
			threadRegistry.getThreads().remove(Thread.currentThread());
		}
		return null;
	}

	private void importMessage(String sedexId, Mandant mandant, File zip) {
		// file follows the zip: it is the inbox file until the move succeeds and the file in the
		// messages folder afterwards, so the failure path moves the zip from wherever it is at
		// that point.
		File file = zip;
		try {
			Message message = messageHandler.createMessageObject(MessageParser.parseMessage(new ByteArrayInputStream(MessageParser.readMessageXml(zip)))).getSecond();
			// Checked before the move, so a header without messageId leaves the zip in the inbox
			// until the failure path moves it to the failed folder.
			if (StringUtils.isBlank(message.getMessageId())) {
				throw new IOException("message header without messageId");
			}
			file = moveTo(zip, directoryRepository.getMessageDir(sedexId));
			message.setMessageLocation(file);
			message.setMandant(mandant);
			message.setFolder(MailboxFolder.INBOX);
			message.setReceived(new Date());
			auditTrail.persistMessage(message, Message.MessageState.RECEIVED, null, null);
			log.info("message {0} of {1} received", message.getMessageId(), sedexId);
		} catch (IOException | RuntimeException e) {
			log.warn("cannot import {0} of {1}: {2}", zip.getName(), sedexId, e.toString());
			log.debug("cannot import {0}", e, zip.getName());
			try {
				// If this move also fails, the zip stays where it is; if it is still in the inbox,
				// the next run lists it again.
				moveTo(file, directoryRepository.getFailedDir(sedexId));
			} catch (IOException ex) {
				log.error("cannot move {0} to the failed folder", ex, file);
			}
		}
	}

	/**
	 * Moves the file into the folder, under a new name if one of its name is there already.
	 */
	private static File moveTo(File file, File dir) throws IOException {
		File target = new File(dir, file.getName());
		if (target.exists()) {
			// createTempFile picks a free name such as msg_<digits>.zip and creates it as an empty
			// file, which is why the move below must replace an existing target.
			target = File.createTempFile(FilenameUtils.getBaseName(file.getName()) + "_", "." + FilenameUtils.getExtension(file.getName()), dir);
		}
		Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target;
	}
}
