package ch.admin.smclient.service.webservice;

import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * A mandant's dead letters: the inbound zips that could not be imported, a name a line.
 */
@Path("dlq")
public class DLQResource {

	@GET
	@Path("{sedexId}")
	@Produces(MediaType.TEXT_PLAIN)
	public String deadLetters(@PathParam("sedexId") String sedexId) {
		return ServicesUtil.getComponent(MailboxService.class).getFileMessageList(MailboxFolder.FAILED_TO_RECEIVE, sedexId).stream()
				.map(File::getName).sorted().collect(Collectors.joining("\n"));
	}
}
