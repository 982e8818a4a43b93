/*
 * Runs Bootstrap with a plugin that extends GroupPlugin and records each init step in the shared
 * steps list, then checks the order of those steps. It sends commands to the served plugin through
 * a memcached client on a free port, and then reads the stats file. The port comes from a
 * ServerSocket bound to port 0 and is passed through the mcf.port system property before main
 * runs. After the client is destroyed, the test polls stats.log for up to ten seconds until it
 * holds at least three lines.
 */
package com.zw.zcf.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zw.test.GroupPlugin;
import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.client.XmemcachedCommandClient;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.handler.IHandler;
import com.zw.zcf.manager.memcached.XmemcachedManager;
import com.zw.zcf.monitor.IMonitor;
import com.zw.zcf.monitor.ZMonitorTest;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 13: Bootstrap starts the plugins named on its command line and serves their commands.
 */
public class BootstrapTest {

	/**
	 * The order of the entries records the order in which Bootstrap called the plugin's init
	 * methods.
	 */
	static final List<String> steps = new ArrayList<String>();

	/** The example plugin, recording its init steps. */
	public static class RecordingPlugin extends GroupPlugin {
		@Override
		public boolean initDataSource() {
			// Records the pool's maxTotal as it stands when the data source is set up.
			steps.add("dataSource maxTotal=" + RedisDaoFactory.getPoolConfig(null).getMaxTotal());
			return super.initDataSource();
		}

		@Override
		public Map<String, IHandler<Command>> initHandlers() {
			steps.add("handlers");
			return super.initHandlers();
		}

		@Override
		public Map<String, IHandler<Command>> initRegexHandlers() {
			steps.add("regexHandlers");
			return super.initRegexHandlers();
		}

		@Override
		public List<IMonitor> initMonitors() {
			steps.add("monitors");
			return super.initMonitors();
		}
	}

	@Test
	public void startsThePluginServesItsCommandsAndWritesStats() throws Exception {
		File stats = new File("stats.log");
		stats.delete();
		int port;
		// Binding port 0 obtains a free port; the socket is closed again so that Bootstrap can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("mcf.port", String.valueOf(port));
		Bootstrap.main(new String[]{RecordingPlugin.class.getName()});
		// maxActive of redis.properties, not the pool's default of 8
		assertEquals("[dataSource maxTotal=32, handlers, regexHandlers, monitors]", steps.toString());

		XmemcachedCommandClient client = new XmemcachedCommandClient(new XmemcachedManager("127.0.0.1:" + port, 1));
		try {
			// "group" by its handler, "group.x" by the regex handler
			for (String action : new String[]{"group", "group.x"}) {
				Response reply = client.sendCommandWithResponse(new Command(action));
				assertEquals("lang", reply.getValues().get("serverCode"));
				assertEquals("success", reply.getResponseString());
				assertTrue(reply.getValues().get("result") instanceof Map);
			}
		} finally {
			// Run in finally so that the client is destroyed and the timer cancelled even when an
			// assertion fails.
			client.destroyClient();
			ZMonitorTest.cancelTimer();
		}

		long deadline = System.currentTimeMillis() + 10000;
		List<String> lines = new ArrayList<String>();
		// The stats file is written in the background, so it is reread every 200 ms until it has
		// three lines or the deadline passes.
		while (lines.size() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(200);
			lines = stats.exists() ? Files.readAllLines(stats.toPath()) : lines;
		}
		assertTrue(lines.toString(), lines.size() >= 3);
		assertTrue(lines.get(1).startsWith("maxmem\tfreemem\tthreads\tcmd\t"));
		// The data row must have as many tab-separated columns as the header row above it.
		assertEquals(lines.get(1).split("\t").length, lines.get(2).split("\t").length);
	}
}
