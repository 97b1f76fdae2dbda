/*
 * Runs Query against a real local HTTP server started for each test, so requests, gzip decoding,
 * form encoding and status handling all go over a socket. The handler picks a response by path.
 * Synchronous calls use executeInThread. Asynchronous calls use execute, and runOnMainLooper
 * flushes the main looper so progress and finish callbacks reach a Recorder.
 */
package com.tallania.dealbreakers.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {
	/**
	 * The iframe sits inside a JSON string value, hence the escaped quotes that BMUtil's rewriting
	 * expects.
	 */
	private static final String IFRAME = "{\"body\":\"<p>Deal</p><iframe width=\\\"560\\\" src=\\\"http://www.youtube.com/embed/abc123\\\"></iframe>\"}";
	/**
	 * The 5000-character body is long enough that the test expects several progress updates before
	 * completion.
	 */
	private static final String LONG_BODY = "{\"body\":\"" + "x".repeat(5000) + "\"}";

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and base records the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// setHttpClient is static, so each test installs a fresh client before any Query runs.
		Query.setHttpClient(new DefaultHttpClient());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if (path.equals("/gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
				gz.write(IFRAME.getBytes(StandardCharsets.UTF_8));
			}
			body = zipped.toByteArray();
			// Headers must be set before sendResponseHeaders, which sends them.
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		} else if (path.equals("/echo")) {
			String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The echo reply is the method, a space, then the raw request body, so a GET with no
			// body yields "GET ".
			body = (exchange.getRequestMethod() + " " + sent).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/long")) {
			body = LONG_BODY.getBytes(StandardCharsets.UTF_8);
		} else {
			status = 404;
			body = "not found".getBytes(StandardCharsets.UTF_8);
		}
		// A fixed length is sent, so for /gzip Content-Length is the compressed size.
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static class Recorder implements Query.QueryCallbackProgress {
		final List<Integer> progress = new ArrayList<Integer>();
		final List<String> finished = new ArrayList<String>();

		public void onFinished(String result) {
			finished.add(result);
		}

		public void onProgressUpdate(int value) {
			progress.add(value);
		}
	}

	/**
	 * get waits for the background work, but callbacks are posted to the main looper, so idle must
	 * run them before the recorder is read.
	 */
	private static Recorder runOnMainLooper(Query query) throws Exception {
		Recorder recorder = new Recorder();
		query.setCallback(recorder);
		query.execute();
		query.get();
		shadowOf(Looper.getMainLooper()).idle();
		return recorder;
	}

	@Test
	public void gzipBodyIsReadWithYouTubeIframeRewritten() throws Exception {
		Query query = new Query(base + "/gzip", Query.METHOD_GET);
		Recorder recorder = new Recorder();
		query.setCallback(recorder);
		// The synchronous call still posts progress to the main looper, so idle is needed before
		// checking progress is empty.
		String result = query.executeInThread();
		shadowOf(Looper.getMainLooper()).idle();

		// Content-Length counts the compressed bytes, so no percentage is published.
		assertTrue(recorder.progress.isEmpty());

		assertTrue(result.startsWith("{\"body\":\"<p>Deal</p><div id=\\\"vidcontainer\\\">"));
		assertTrue(result.contains("<a href=\\\"http://www.youtube.com/embed/abc123?autoplay=1\\\">"));
		assertTrue(result.contains("src=\\\"http://img.youtube.com/vi/abc123/0.jpg\\\""));
		assertFalse(result.contains("<iframe"));
	}

	@Test
	public void postSendsItsArgumentsAsUtf8Form() throws Exception {
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("name", "J\u00fcrgen K");

		String result = new Query(base + "/echo", Query.METHOD_POST, args).executeInThread();

		// ü becomes its UTF-8 bytes C3 BC percent-encoded, and the space becomes +.
		assertEquals("POST name=J%C3%BCrgen+K", result);
		assertEquals("GET ", new Query(base + "/echo", Query.METHOD_GET).executeInThread());
	}

	@Test
	public void failuresRaiseConnectionExceptionWithTheStatus() throws Exception {
		try {
			new Query(base + "/missing", Query.METHOD_GET).executeInThread();
			fail("404 returned a result");
		} catch (Query.ConnectionException e) {
			assertEquals(404, e.statusCode);
		}
		int closedPort;
		// The socket is closed when the try block ends, leaving a port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		try {
			new Query("http://127.0.0.1:" + closedPort + "/", Query.METHOD_GET).executeInThread();
			fail("refused connection returned a result");
		} catch (Query.ConnectionException e) {
			// With no HTTP response at all, the exception carries status 0.
			assertEquals(0, e.statusCode);
		}
	}

	@Test
	public void executeReportsRisingProgressThenTheBody() throws Exception {
		Query query = new Query(base + "/long", Query.METHOD_GET);
		Recorder recorder = runOnMainLooper(query);

		assertEquals(LONG_BODY, query.getResult());
		assertEquals(List.of(LONG_BODY), recorder.finished);
		assertTrue(recorder.progress.size() > 1);
		// Progress values must strictly increase, with no repeats.
		for (int i = 1; i < recorder.progress.size(); i++)
			assertTrue(recorder.progress.get(i) > recorder.progress.get(i - 1));
		// The final update is 100 because the full Content-Length was read.
		assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
	}

	@Test
	public void failedExecuteFinishesWithNull() throws Exception {
		Query query = new Query(base + "/missing", Query.METHOD_GET);
		Recorder recorder = runOnMainLooper(query);

		// A failed request leaves getResult null and calls onFinished exactly once with null.
		assertNull(query.getResult());
		assertEquals(1, recorder.finished.size());
		assertNull(recorder.finished.get(0));
	}
}
