/*
 * Exercises the HTTP command server and client end to end on loopback ports. startServer builds a
 * SimpleCommandExecutor with a "who" handler that echoes its server's name and the q param and a
 * "fail" handler that throws, then starts an HttpServer on a free port. answeredBy unwraps a
 * client response, whose RESP value holds the server's JSON reply and whose HOST_PORT value names
 * the host, and asserts that the two agree. The static failures counter is shared by every server
 * startServer creates, so a count of one shows that the failing command ran on one host only.
 */
package com.zw.zcf.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.client.HttpCommandClient;
import com.zw.zcf.command.executor.SimpleCommandExecutor;
import com.zw.zcf.handler.IHandler;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Jobs 1 and 2: the HTTP command service and its client.
 */
public class HttpCommandTest {

	static int freePort() throws IOException {
		// Binding port 0 lets the system pick an unused port, and the socket is closed on return
		// so that a server can bind that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void testProgramPostsACommandAndPrintsTheReply() throws Exception {
		System.setProperty("test.host", "127.0.0.1");
		System.setProperty("test.port", String.valueOf(freePort()));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush and UTF-8 here match the decoding below, which the Chinese summary value needs
		// in order to compare equal.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			com.zw.test.Test.main(new String[0]);
		} finally {
			// Restored in finally so that a throwing main does not leave later output captured.
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		// The program prints the command as a JSON line starting with {"action" and the reply as a
		// line starting with {"values"; the first matching line of each is parsed.
		Command cmd = Command.parse(lineStarting(text, "{\"action\""));
		assertEquals("test", cmd.getAction());
		assertEquals("1", cmd.getStringParam("a"));
		assertEquals("2014年9月17日，", cmd.getStringParam("summary"));
		// The empty b param is expected back as an empty string, not null.
		assertEquals("", cmd.getStringParam("b"));
		Response reply = JsonUtils.toT(lineStarting(text, "{\"values\""), Response.class);
		assertEquals("lang", reply.getValues().get("serverCode"));
		assertEquals("success", reply.getResponseString());
	}

	static String lineStarting(String text, String start) {
		for (String line : text.split("\n")) {
			if (line.startsWith(start)) {
				return line;
			}
		}
		// Failing with the whole output shows what the program printed instead.
		throw new AssertionError("no line starting with " + start + " in " + text);
	}

	static final AtomicInteger failures = new AtomicInteger();

	/** A server whose handler answers with its own name and the param it got; "fail" throws. */
	static HostPort startServer(final String name) throws IOException {
		SimpleCommandExecutor executor = new SimpleCommandExecutor();
		executor.registerHandler("who", new IHandler<Command>() {
			@Override
			public boolean handle(Command cmd) {
				// Echoing q lets answeredBy check that "a b&c", with its space and ampersand,
				// arrives unchanged.
				cmd.setResponse(new Response().addValue("name", name).addValue("q", cmd.getStringParam("q")));
				return true;
			}
		});
		executor.registerHandler("fail", new IHandler<Command>() {
			@Override
			public boolean handle(Command cmd) {
				failures.incrementAndGet();
				throw new IllegalArgumentException("fail needs a param");
			}
		});
		HostPort hostPort = new HostPort("127.0.0.1", freePort());
		new HttpServer(hostPort.getHost(), hostPort.getPort(), executor).start();
		return hostPort;
	}

	/** The name of the server that answered, checked against the host the client reports. */
	static String answeredBy(Response response, List<HostPort> servers) {
		Response body = JsonUtils.toT((String) response.getValues().get(HttpCommandClient.RESP), Response.class);
		String name = (String) body.getValues().get("name");
		// A reply from "A" must report the first server's host and any other name the second
		// server's, so the name and HOST_PORT cannot disagree.
		assertEquals(servers.get(name.equals("A") ? 0 : 1).toString(), response.getValues().get(HttpCommandClient.HOST_PORT));
		assertEquals("a b&c", body.getValues().get("q"));
		return name;
	}

	@Test
	public void clientRoutesByHashAndReportsAFailedHost() throws Exception {
		List<HostPort> servers = Arrays.asList(startServer("A"), startServer("B"));
		HttpCommandClient ketama = new HttpCommandClient(servers, HashAlgorithm.KETAMA_HASH);
		Command cmd = new Command("who").setParam("q", "a b&c");

		for (String key : new String[]{"user-1", "user-2", "user-3"}) {
			// The same key sent twice must reach the same server, and getSessionHostByKey must
			// name that server's host.
			String first = answeredBy(ketama.sendHashCommandWithResp(key, cmd), servers);
			assertEquals(first, answeredBy(ketama.sendHashCommandWithResp(key, cmd), servers));
			assertEquals(first.equals("A") ? servers.get(0).toString() : servers.get(1).toString(), ketama.getSessionHostByKey(key));
		}
		assertTrue(ketama.sendHashCommand("user-1", cmd));
		answeredBy(ketama.sendCommandWithResponse(cmd), servers);
		// a throwing handler runs once for one request, and the client reports the failure
		assertEquals("invoke fail", ketama.sendCommandWithResponse(new Command("fail")).getValues().get(HttpCommandClient.RESP));
		assertEquals(1, failures.get());

		HttpCommandClient mod = new HttpCommandClient(servers, HashAlgorithm.MOD);
		// These expect key 10 on the first server and 11 on the second, which is what 10 mod 2 = 0
		// and 11 mod 2 = 1 would give.
		assertEquals("A", answeredBy(mod.sendHashCommandWithResp("10", cmd), servers));
		assertEquals("B", answeredBy(mod.sendHashCommandWithResp("11", cmd), servers));

		// The port was free a moment ago and nothing listens on it, so sends to it fail.
		HostPort dead = new HostPort("127.0.0.1", freePort());
		// One response comes back per host, in argument order; the dead host's response carries
		// "invoke fail" and that host in HOST_PORT.
		List<Response> responses = ketama.sendCommand(cmd, servers.get(1), dead);
		assertEquals("B", answeredBy(responses.get(0), servers));
		assertEquals("invoke fail", responses.get(1).getValues().get(HttpCommandClient.RESP));
		assertEquals(dead.toString(), responses.get(1).getValues().get(HttpCommandClient.HOST_PORT));
		assertNotEquals(responses.get(0).getValues().get(HttpCommandClient.HOST_PORT), dead.toString());
		ketama.destroyClient();
		mod.destroyClient();
		// destroyClient shut the pool of the multi-host sends down
		assertThrows(RejectedExecutionException.class, () -> ketama.sendCommand(cmd, servers.get(1)));
	}

	/** With a core pool size, the commands of every connection run on the server's one pool. */
	@Test
	public void connectionsShareTheServersPool() throws Exception {
		Set<String> threads = ConcurrentHashMap.newKeySet();
		SimpleCommandExecutor executor = new SimpleCommandExecutor();
		executor.registerHandler("t", cmd -> threads.add(Thread.currentThread().getName()));
		int port = freePort();
		HttpServer server = new HttpServer("127.0.0.1", port, executor);
		// With one core thread, the handler's thread names reduce to one only if all three
		// connections run on the same pool.
		server.setCorePoolSize(1);
		server.setMaxChannelMemorySize(1 << 20);
		server.setMaxTotalMemorySize(1 << 20);
		server.start();
		try {
			for (int i = 0; i < 3; i++) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					// readAllBytes returns only when the server closes the connection, which this
					// HTTP/1.0 request without keep-alive lets it do after replying.
					socket.getOutputStream().write("GET /t HTTP/1.0\r\n\r\n".getBytes());
					assertTrue(new String(socket.getInputStream().readAllBytes()).startsWith("HTTP/1.1 200"));
				}
			}
		} finally {
			// Stopped in finally so that the port and pool are released even when a request fails.
			server.stop();
		}
		assertEquals(threads.toString(), 1, threads.size());
	}
}
