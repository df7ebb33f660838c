package ch.admin.smclient.service.webservice;

import javax.ws.rs.Path;

@Path("dlq")
public class DLQResource {
}
