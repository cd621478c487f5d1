/*
 * Tests HttpClient against two in-process servers, plain HTTP and HTTPS with a freshly generated
 * self-signed key, which share one handler. Each test queues the statuses the handler should
 * answer with, then calls HttpClient and checks the returned HttpResponse or thrown exception. It
 * also checks what the handler recorded: request headers, request body and hit count. The static
 * state is shared by every test, so reset() restores the default reply body, empties the status
 * queue and zeroes the counter before each one.
 */
package com.seltetix.transport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.seltetix.common.Constants;
import com.seltetix.common.models.HttpResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

class HttpClientTest {

	private static HttpServer server;
	private static HttpsServer httpsServer;
	/**
	 * Statuses the handler answers with, in order; each request consumes one from the front.
	 */
	private static final Deque<Integer> statuses = new ArrayDeque<>();
	private static volatile String replyBody;
	/**
	 * Filled in by the handler on the server's thread and read afterwards by the test thread,
	 * hence volatile.
	 */
	private static volatile Headers lastHeaders;
	private static volatile String lastBody;
	private static volatile int hits;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the OS pick a free port; url() reads it back through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HttpClientTest::answer);
		server.start();
		httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		httpsServer.createContext("/", HttpClientTest::answer);
		httpsServer.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		httpsServer.stop(0);
	}

	@BeforeEach
	void reset() {
		statuses.clear();
		replyBody = "hello";
		hits = 0;
	}

	/** Answers with the next queued status (200 once none is left) and replyBody. */
	private static void answer(HttpExchange exchange) throws IOException {
		hits++;
		lastHeaders = exchange.getRequestHeaders();
		lastBody = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		Integer status = statuses.poll();
		byte[] bytes = replyBody.getBytes(UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		// Passing the exact byte count sends a fixed-length reply rather than a chunked one.
		exchange.sendResponseHeaders(status == null ? 200 : status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static SSLContext selfSignedContext() throws Exception {
		// A fresh temp directory per run, so an old keystore is never reused.
		Path store = Files.createTempDirectory("tls").resolve("server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
				"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
		// A non-zero keytool exit aborts setup here rather than failing later on a missing
		// keystore.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store.toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are needed, because the server presents its certificate and does not
		// check clients.
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static String url(HttpServer on) {
		String scheme = on instanceof HttpsServer ? "https" : "http";
		return scheme + "://127.0.0.1:" + on.getAddress().getPort() + "/api";
	}

	private static HashMap<String, String> headers() {
		// A fresh mutable copy per call, since Map.of on its own is immutable.
		return new HashMap<>(Map.of("X-Trace", "t1"));
	}

	private static HashSet<Integer> retryOn503() {
		return new HashSet<>(Set.of(503));
	}

	@Test
	void sendGetReturnsStatusAndBody() throws Exception {
		HttpResponse response = HttpClient.sendGET(url(server), headers());
		assertEquals(200, response.getStatus());
		assertEquals("hello", response.getResponse_string());
		assertEquals("t1", lastHeaders.getFirst("X-Trace"));

		statuses.add(404);
		response = HttpClient.sendGET(url(server), headers());
		assertEquals(404, response.getStatus());
		// A 404 comes back as a status with a null body instead of an exception.
		assertNull(response.getResponse_string());

		// The socket is bound and closed at once, leaving a port where nothing listens, so the
		// connection is refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		response = HttpClient.sendGET("http://127.0.0.1:" + closedPort + "/", headers());
		// A refused connection is reported as Constants.INTERNAL_ERROR rather than thrown.
		assertEquals(Constants.INTERNAL_ERROR, response.getStatus());
	}

	@Test
	void sendGetRetriesListedCodesUpToRetryCount() throws Exception {
		statuses.add(503);
		// Trace: the first request gets the queued 503 and the second gets the default 200, giving
		// two hits.
		assertEquals(200, HttpClient.sendGET(url(server), headers(), 2, retryOn503()).getStatus());
		assertEquals(2, hits);

		hits = 0;
		statuses.addAll(List.of(503, 503, 503));
		// With three 503s queued, two requests are made and the last 503 is returned, so the count
		// of 2 caps total attempts; the third 503 stays queued until reset() clears it.
		assertEquals(503, HttpClient.sendGET(url(server), headers(), 2, retryOn503()).getStatus());
		assertEquals(2, hits);
	}

	@Test
	void sendPostSendsBodyAndRetries() throws Exception {
		// The euro sign checks that the body travels as UTF-8, matching how answer() decodes it.
		HttpResponse response = HttpClient.sendPOST(url(server), headers(), "{\"a\":\"€\"}");
		assertEquals(200, response.getStatus());
		assertEquals("hello", response.getResponse_string());
		assertEquals("{\"a\":\"€\"}", lastBody);
		assertEquals("t1", lastHeaders.getFirst("X-Trace"));

		statuses.add(503);
		assertEquals(200, HttpClient.sendPOST(url(server), headers(), "x", 2, retryOn503()).getStatus());
	}

	@Test
	void sendPostIgnoreServerSslTrustsSelfSignedServer() throws Exception {
		// Zero retries with an empty code set means a single attempt.
		HttpResponse response = HttpClient.sendPOSTIgnoreServerSSL(url(httpsServer), headers(), "ping €", 0, new HashSet<>());
		assertEquals(200, response.getStatus());
		assertEquals("hello", response.getResponse_string());
		assertEquals("ping €", lastBody);

		// The same self-signed server makes plain sendPOST fail, and that failure is reported as
		// INTERNAL_ERROR.
		assertEquals(Constants.INTERNAL_ERROR, HttpClient.sendPOST(url(httpsServer), headers(), "ping").getStatus());

		statuses.add(503);
		assertEquals(200, HttpClient.sendPOSTIgnoreServerSSL(url(httpsServer), headers(), "x", 2, retryOn503()).getStatus());
	}

	@Test
	void sendFormUrlEncodedRequestPostsFormAndReadsJson() throws Exception {
		replyBody = "{\"token\":\"abc\"}";
		LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("grant_type", "client_credentials");
		form.add("scope", "read write");
		// Content-Type is given as "x" yet arrives as form-urlencoded, so the form type replaces
		// it, while Authorization passes through unchanged.
		HashMap<String, String> formHeaders = new HashMap<>(Map.of("Content-Type", "x", "Authorization", "Basic dTpw"));

		Object reply = HttpClient.sendFormURLEncodedRequest(url(server), form, formHeaders);
		assertEquals(Map.of("token", "abc"), reply);
		// Fields keep insertion order, and the space in "read write" is encoded as "+".
		assertEquals("grant_type=client_credentials&scope=read+write", lastBody);
		// Only the media type is compared, dropping any charset parameter after the semicolon.
		assertEquals("application/x-www-form-urlencoded", lastHeaders.getFirst("Content-Type").split(";")[0]);
		assertEquals("Basic dTpw", lastHeaders.getFirst("Authorization"));

		// A 400 on this call surfaces as Spring's HttpClientErrorException instead of as a status.
		statuses.add(400);
		assertThrows(HttpClientErrorException.class,
				() -> HttpClient.sendFormURLEncodedRequest(url(server), form, formHeaders));
	}
}
