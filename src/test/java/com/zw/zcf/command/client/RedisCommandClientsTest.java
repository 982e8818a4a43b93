package com.zw.zcf.command.client;

import static org.junit.Assert.*;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.McfConst;
import com.zw.zcf.command.client.factory.CommandClientFactory;
import com.zw.zcf.command.client.factory.CommandHAClientFactory;
import com.zw.zcf.command.executor.SimpleCommandExecutor;
import com.zw.zcf.command.queue.CommandRedisQueue;
import com.zw.zcf.command.queue.CommandRedisQueueFactory;
import com.zw.zcf.command.queue.CompressedCommandRedisQueueFactory;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.queue.IQueue;
import com.zw.zcf.server.AbstractRedisQueueServers;
import com.zw.zcf.server.IServer;
import com.zw.zcf.server.QueueServer;
import com.zw.zcf.server.ServerConfig;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.ListUtils;
import com.zw.zcf.util.StringUtils;

import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 6 and 7: commands sent by the Redis clients wait in Redis lists until a QueueServer runs
 * them.
 */
public class RedisCommandClientsTest {

	static final String H = "127.0.0.1", ACT = "t6.run";
	/**
	 * The nanoTime prefix differs for each test, since JUnit makes a new instance per test method.
	 */
	final String P = "zcf:t6:" + System.nanoTime() + ":";
	final String MAIN = StringUtils.format(McfConst.CMDQ_KEY_TEMPLATE, P, "main");
	final BlockingQueue<Command> ran = new LinkedBlockingQueue<>();
	final SimpleCommandExecutor exec = new SimpleCommandExecutor();
	{
		// Adding to the unbounded queue returns true, so every command counts as handled.
		exec.registerHandler(ACT, ran::add);
	}

	@After
	public void clear() throws Exception {
		// Clears the main list, the "z" list and the 100 numbered lists P0 to P99 on both nodes.
		for (int port : new int[]{6379, 6380}) {
			dao(port).del(MAIN);
			dao(port).del(P + "z");
			for (int i = 0; i < 100; i++) {
				dao(port).del(P + i);
			}
		}
	}

	@Test
	public void dispatchClientQueuesByKeyAndQueueServerRunsIt() throws Exception {
		ICommandClient client = new RedisDispatchCommandClient(new HostPort(H, 6379), P);
		assertTrue(client.sendHashCommand("user-7", new Command(ACT)));
		assertTrue(client.sendHashCommand("user-7", new Command(ACT)));
		// Both commands carry key "user-7", so both land in the same list of the 100, which then
		// holds 2.
		assertEquals(2, len(6379, P + hash("user-7") % 100));
		List<IQueue<Command>> queues = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			// One queue is opened for each of the 100 numbered lists, so the server reads
			// whichever list the client chose.
			queues.add(new CommandRedisQueueFactory(dao(6379), P).create(i + ""));
		}
		QueueServer server = new QueueServer(1, exec, queues);
		server.start();
		try {
			// The hash key given to sendHashCommand travels with the command as its
			// PARAM_CMD_THREAD param.
			assertEquals("user-7", next().getStringParam(McfConst.PARAM_CMD_THREAD));
			assertEquals("user-7", next().getStringParam(McfConst.PARAM_CMD_THREAD));
		} finally {
			server.stop();
		}
	}

	@Test
	public void haClientSpreadsKeysOverNodesAndBootedServersRunThem() throws Exception {
		ICommandClient client = new RedisDispatchCommandHAClient(hps(6379, 6380), P);
		// An even hash picks the first node (6379) and an odd hash the second (6380), as the two
		// len checks confirm.
		String even = key(0), odd = key(1);
		assertTrue(client.sendHashCommand(even, new Command(ACT)));
		assertTrue(client.sendHashCommand(odd, new Command(ACT)));
		assertEquals(1, len(6379, P + hash(even) % 100));
		assertEquals(1, len(6380, P + hash(odd) % 100));
		// Builds 100 configs, one thread each, for lists P0 to P99, run against both nodes. stop()
		// is added here because the base's queueServers field is reachable from the subclass.
		var servers = new AbstractRedisQueueServers() {
			protected List<IRedisDao> getQueueDaos() {
				return ListUtils.toList(dao(6379), dao(6380));
			}

			protected List<ServerConfig> getServerParamBeans() {
				List<ServerConfig> beans = new ArrayList<>();
				for (int i = 0; i < 100; i++) {
					ServerConfig bean = new ServerConfig();
					bean.setThreadNum(1);
					bean.setRedisKey(P + i);
					bean.setExecutor(exec);
					beans.add(bean);
				}
				return beans;
			}

			protected void before() {
			}

			protected void after() {
			}

			protected String getServerName() {
				return "t6";
			}

			void stop() {
				queueServers.forEach(IServer::stop);
			}
		};
		servers.start();
		try {
			Set<String> threads = new HashSet<>();
			threads.add(next().getStringParam(McfConst.PARAM_CMD_THREAD));
			threads.add(next().getStringParam(McfConst.PARAM_CMD_THREAD));
			// A set is compared because the two nodes' servers may run their commands in either
			// order.
			assertEquals(new HashSet<>(Arrays.asList(even, odd)), threads);
		} finally {
			servers.stop();
		}
	}

	@Test
	public void haClientLeavesDownNodeUntilItAnswersAgain() throws Exception {
		// The free port has no listener yet, so the spawned redis-server is the only node there.
		int port = freePort();
		Process redis = redis(port);
		try {
			// the node goes back to its first place, so the key again picks it
			ICommandClient client = new RedisDispatchCommandHAClient(hps(port, 6379), P);
			String even = key(0), queue = P + hash(even) % 100;
			assertTrue(client.sendHashCommand(even, new Command(ACT)));
			assertEquals(1, len(port, queue));
			redis.destroy();
			redis.waitFor();
			// While the first node is down, a send succeeds once the client moves the key to 6379,
			// where the list then holds 1.
			await(() -> client.sendHashCommand(even, new Command(ACT)));
			assertEquals(1, len(6379, queue));
			redis = redis(port);
			// The restarted node has no saved data, so a length of 1 there shows the client has
			// gone back to it.
			await(() -> client.sendHashCommand(even, new Command(ACT)) && len(port, queue) == 1);
		} finally {
			redis.destroy();
		}
	}

	@Test
	public void clientFactoryGivesClientOnlyForAnsweringNode() throws Exception {
		CommandClientFactory factory = new CommandClientFactory(P);
		assertNotNull(factory.getRedisDispatchClient(H + ":6379"));
		// A port with no server gives no client.
		assertNull(factory.getRedisDispatchClient(H + ":" + freePort()));
	}

	@Test
	public void haClientFactoryBlacklistsNodeUntilItAnswers() throws Exception {
		int port = freePort();
		String hp = H + ":" + port;
		CommandHAClientFactory factory = new CommandHAClientFactory(P);
		// The node is not running yet, so the factory refuses it.
		assertNull(factory.getRedisDispatchClient(hp));
		// the checker reports a comeback only after a failed ping, the first a second after the null
		Thread.sleep(1500);
		Process redis = redis(port);
		try {
			await(() -> factory.getRedisDispatchClient(hp) != null);
			// Once the factory accepts the node again, a send lands in the revived node's list.
			assertTrue(factory.getRedisDispatchClient(hp).sendHashCommand("x", new Command(ACT)));
			assertEquals(1, len(port, P + hash("x") % 100));
		} finally {
			redis.destroy();
		}
	}

	@Test
	public void redisCommandClientPushesOntoMainListThatQueueServerRuns() throws Exception {
		// The client builds its main list key from the P prefix, the same key MAIN computes from
		// CMDQ_KEY_TEMPLATE.
		assertTrue(new RedisCommandClient(hps(6379)).setRedisMainKey(P).sendCommand(new Command(ACT)));
		assertEquals(1, len(6379, MAIN));
		QueueServer server = new QueueServer(1, exec, dao(6379), MAIN);
		server.start();
		try {
			assertNotNull(next());
		} finally {
			server.stop();
		}
	}

	@Test
	public void compressedEntriesRunOnlyThroughCompressedQueue() throws Exception {
		// Non-ASCII text checks that the params come back unchanged through compression and UTF-8.
		Command cmd = new Command(ACT).setParam("n", "é中");
		IQueue<Command> zipped = new CompressedCommandRedisQueueFactory(dao(6379), P).create("z");
		assertTrue(zipped.add(cmd));
		CommandRedisQueue plain = new CommandRedisQueue(dao(6379), P + "z");
		// The uncompressed queue counts the entry (size 1) but gives null when asked to peek it.
		// The asserts below show only the compressed queue runs it.
		assertNull(plain.peek());
		assertEquals(1, plain.size());
		QueueServer server = new QueueServer(1, exec, zipped);
		server.start();
		try {
			assertEquals(cmd.getParams(), next().getParams());
		} finally {
			server.stop();
		}
	}

	Command next() throws InterruptedException {
		// Null after 5 seconds means no handler ran, and the test fails with that message.
		Command cmd = ran.poll(5, TimeUnit.SECONDS);
		assertNotNull("command did not run", cmd);
		return cmd;
	}

	static IRedisDao dao(int port) {
		return RedisDaoFactory.getRedisDao(H, port, null);
	}

	static long len(int port, String key) {
		try {
			return dao(port).llen(key);
		} catch (Exception e) {
			// -1 stands for an unreachable node. redis() waits on this until a started server
			// answers.
			return -1;
		}
	}

	static int hash(String thread) {
		// The tests take the hashCode of a Command carrying the key as its thread to be the value
		// the clients use to pick a list and node.
		return new Command(ACT).setThread(thread).hashCode();
	}

	/** A key whose hash picks node index parity of two. */
	static String key(int parity) {
		// Tries "k0", "k1" and so on until one hash has the wanted parity.
		for (int i = 0;; i++) {
			if (hash("k" + i) % 2 == parity) {
				return "k" + i;
			}
		}
	}

	static List<HostPort> hps(int... ports) {
		List<HostPort> list = new ArrayList<>();
		for (int port : ports) {
			list.add(new HostPort(H, port));
		}
		return list;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Process redis(int port) throws Exception {
		// Saving and append-only are off, so a restarted node starts empty. Output is discarded so
		// the process cannot block on a full pipe.
		Process p = new ProcessBuilder("redis-server", "--port", "" + port, "--bind", H, "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Returns only once the node answers LLEN, so callers can use it at once.
		await(() -> len(port, "x") >= 0);
		return p;
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Re-checks every 200 ms and fails with "timed out" after about 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(200)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
}
