/*
 * Checks HttpEngine against a local GameServer. create ties a new request id to the engine's
 * handle, and get and post complete asynchronously, after which the engine hears onHttpRequestOver
 * with that handle and a success flag. The server answers with bodies stored by path, stores
 * posted bodies under their path, and records the request headers.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

public class HttpTest extends AppTest {
	private GameServer server;

	@Before
	public void startServer() throws IOException {
		server = new GameServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void awaitCall(String line) {
		// If the line never appears, the assertion message shows every call that was recorded.
		assertTrue(AppRun.calls(), AppRun.await(() -> AppRun.calls().contains(line)));
	}

	@Test
	public void getAndPostBringTheAnswerToTheEngine() {
		server.stored.put("/news", "war news".getBytes(StandardCharsets.UTF_8));
		// The engine's handle 61 goes in and a separate id comes back; later calls use the id,
		// while the callback carries 61.
		int id = HttpEngine.create(61);
		HttpEngine.setHeader(id, "X-Token", "abc");
		HttpEngine.get(id, server.url() + "news");
		awaitCall("onHttpRequestOver 61 true\n");
		assertEquals("war news", new String(HttpEngine.getResponseData(id), StandardCharsets.UTF_8));
		assertEquals("abc", server.headers.get("/news").getFirst("X-Token"));

		int post = HttpEngine.create(62);
		HttpEngine.post(post, server.url() + "save", new byte[] { 1, 2, 3 });
		awaitCall("onHttpRequestOver 62 true\n");
		// The posted body is stored under its path and comes back as the response.
		assertArrayEquals(new byte[] { 1, 2, 3 }, server.stored.get("/save"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, HttpEngine.getResponseData(post));
	}

	@Test
	public void errorStatusAndNoServerFail() {
		// A path with nothing stored gives an error status, reported as false; after the server
		// stops, the connection itself fails, also reported as false.
		HttpEngine.get(HttpEngine.create(63), server.url() + "missing");
		awaitCall("onHttpRequestOver 63 false\n");
		server.stop();
		HttpEngine.post(HttpEngine.create(64), server.url() + "save", new byte[] { 1 });
		awaitCall("onHttpRequestOver 64 false\n");
	}

	@Test
	public void cancelledAnswerStaysFromTheEngineAndFreedIdIsForgotten() {
		server.stored.put("/news", new byte[] { 7 });
		int id = HttpEngine.create(65);
		// A request cancelled before get still receives its response data, but the engine is never
		// told.
		HttpEngine.cancel(id);
		HttpEngine.get(id, server.url() + "news");
		assertTrue(AppRun.await(() -> HttpEngine.getResponseData(id) != null));
		assertEquals("", AppRun.calls());

		HttpEngine.free(id);
		// After free, the id has no data, and a new get on it sends no callback.
		assertNull(HttpEngine.getResponseData(id));
		HttpEngine.get(id, server.url() + "news");
		assertEquals("", AppRun.calls());
	}
}
