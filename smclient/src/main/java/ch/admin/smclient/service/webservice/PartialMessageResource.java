/*
 * Takes an XML body posted for a mandant and answers with the id under which PartialMessageService
 * stored it, as plain text. The mandant is checked first, so an unknown sedex ID gets 404 whatever
 * the body is. The parse only validates the body: an IOException from it answers 400, and nothing
 * is stored in that case.
 */
package ch.admin.smclient.service.webservice;

import ch.admin.smclient.service.MandantRepository;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.partialMessage.PartialMessageService;
import ch.admin.smclient.util.ServicesUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.io.IOUtils;

/**
 * Another system posts a prefilled message for a mandant; the answer is its id, which the compose
 * page loads.
 */
@Path("partialMessage")
public class PartialMessageResource {

	@POST
	@Path("{sedexId}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response post(@PathParam("sedexId") String sedexId, String xml) {
		if (ServicesUtil.getComponent(MandantRepository.class).findById(sedexId) == null) {
			return Response.status(Status.NOT_FOUND).entity("unknown mandant " + sedexId).build();
		}
		try {
			// The parsed result is discarded; the unchanged XML string is what gets stored.
			MessageParser.parseMessage(IOUtils.toInputStream(xml, StandardCharsets.UTF_8));
		} catch (IOException e) {
			return Response.status(Status.BAD_REQUEST).entity("not XML: " + e.getMessage()).build();
		}
		return Response.ok(String.valueOf(ServicesUtil.getComponent(PartialMessageService.class).storePartialMessage(sedexId, xml)))
				.build();
	}
}
