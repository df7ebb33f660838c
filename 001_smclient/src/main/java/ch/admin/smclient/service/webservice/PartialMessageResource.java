package ch.admin.smclient.service.webservice;

import javax.ws.rs.Path;

@Path("partialmessage")
public class PartialMessageResource {
}
