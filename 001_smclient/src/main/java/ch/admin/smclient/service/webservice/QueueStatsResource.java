package ch.admin.smclient.service.webservice;

import javax.ws.rs.Path;

@Path("queuestats")
public class QueueStatsResource {
}
