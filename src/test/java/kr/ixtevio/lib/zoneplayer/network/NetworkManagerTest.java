package kr.ixtevio.lib.zoneplayer.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.ixtevio.lib.zoneplayer.IMGApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Authorization requests to a server on 127.0.0.1 that answers {"code":"1"} and records each query. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

	private HttpServer server;
	private String base;
	/**
	 * The queue is thread-safe because the handler runs on the server's threads while the test
	 * polls it.
	 */
	private final BlockingQueue<String> queries = new LinkedBlockingQueue<String>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Recorded as "/auth?mode=...&SiteID=...". URI.getQuery decodes percent escapes, so an
			// encoded mrl appears here as the plain URL.
			queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			byte[] bytes = "{\"code\":\"1\"}".getBytes(StandardCharsets.UTF_8);
			// The fixed length matches the body written next.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void authorizationRepeatsUntilStoppedThenSendsEnd() throws Exception {
		BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		NetworkManager manager = new NetworkManager(IMGApplication.context);

		// The callback answers::add hands each server reply to the test's queue.
		manager.startAuth(base + "/auth", "59", "guest", "P1", "dev", "http://127.0.0.1/a.mp4", answers::add, 0, 1);

		assertEquals("{\"code\":\"1\"}", answers.poll(5, TimeUnit.SECONDS));
		// A second answer shows the request repeats rather than running once.
		assertEquals("{\"code\":\"1\"}", answers.poll(5, TimeUnit.SECONDS));
		manager.stopAuth();
		manager.sendAuthEnd(base + "/auth", "59", "guest", "P1", "dev", "http://127.0.0.1/a.mp4");
		String query;
		// Skips auth queries still queued or in flight. The loop stops at the first other query,
		// or at null after a 5 s wait.
		do {
			query = queries.poll(5, TimeUnit.SECONDS);
		} while (query != null && query.contains("mode=auth"));
		assertTrue(query, query.contains("mode=end") && query.contains("SiteID=59") && query.contains("mrl=http://127.0.0.1/a.mp4"));
	}
}
