/*
 * Answers one line per MailboxFolder in enum order, for example INBOX=3, DELETED=0,
 * FAILED_TO_RECEIVE=2.
 */
package ch.admin.smclient.service.webservice;

import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.ServicesUtil;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * A mandant's message counts, a "FOLDER=count" line per mailbox folder; FAILED_TO_RECEIVE counts
 * the zips of the failed folder.
 */
@Path("queueStats")
public class QueueStatsResource {

	@GET
	@Path("{sedexId}")
	@Produces(MediaType.TEXT_PLAIN)
	public String counts(@PathParam("sedexId") String sedexId) {
		MailboxService mailbox = ServicesUtil.getComponent(MailboxService.class);
		// Failed zips are files rather than message rows, so their count is the size of the file
		// list; every other folder counts database rows.
		return Arrays.stream(MailboxFolder.values()).map(folder -> folder + "=" + (folder == MailboxFolder.FAILED_TO_RECEIVE
				? mailbox.getFileMessageList(folder, sedexId).size() : mailbox.getNumberOfMessages(sedexId, folder)))
				.collect(Collectors.joining("\n"));
	}
}
