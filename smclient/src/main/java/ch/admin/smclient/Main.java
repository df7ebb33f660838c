package ch.admin.smclient;

import ch.admin.smclient.service.webservice.ApplicationConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.ws.rs.ApplicationPath;

import org.jboss.resteasy.plugins.server.sun.http.HttpContextBuilder;
import org.jboss.seam.contexts.ServletLifecycle;

import sun.misc.Signal;

/**
 * The host's part: begins the application in the Seam stand-in, which schedules the checks, and
 * serves ApplicationConfig's resources on 127.0.0.1 at the port of the system property
 * ch.admin.smclient.rest.port (default 8080) until the process is stopped, which ends the
 * application and so runs the @Destroy methods.
 */
public final class Main {

	private static final Logger LOG = Logger.getLogger(Main.class.getName());

	private Main() {
	}

	public static void main(String[] args) throws Exception {
		ServletLifecycle.beginApplication();
		AutoCloseable rest = startRest(Integer.getInteger("ch.admin.smclient.rest.port", 8080));
		// stopped on SIGINT or SIGTERM, before the shutdown hooks end the logging
		CountDownLatch stop = new CountDownLatch(1);
		for (String signal : new String[] { "INT", "TERM" }) {
			Signal.handle(new Signal(signal), s -> stop.countDown());
		}
		stop.await();
		rest.close();
		ServletLifecycle.endApplication();
		LOG.info("stopped");
		System.exit(0);
	}

	/**
	 * Serves ApplicationConfig's resources on 127.0.0.1 at the port until the result is closed.
	 */
	public static AutoCloseable startRest(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HttpContextBuilder rest = new HttpContextBuilder();
		rest.getDeployment().setApplication(new ApplicationConfig());
		rest.setPath("/" + ApplicationConfig.class.getAnnotation(ApplicationPath.class).value());
		rest.bind(server);
		server.start();
		LOG.info("REST resources at http://127.0.0.1:" + port + rest.getPath());
		return () -> {
			server.stop(0);
			rest.cleanup();
		};
	}
}
