/*
 * Pings each watched host:port node once a second on a shared two-thread scheduler. A run of
 * failures becomes an unavailable/removed event and the next success becomes an available/added
 * event, passed to whichever listener was supplied. Each node's task keeps its own failure count.
 * addNode can watch more nodes later, and shutdown stops all tasks and drops the JVM shutdown hook
 * that start registered.
 */
package com.zw.zcf.manager.hash;

import com.zw.zcf.manager.hash.listener.INodeAliveListener;
import com.zw.zcf.manager.hash.listener.INodeChangeListener;
import com.zw.zcf.util.AttenuationTimer;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.LogUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 节点存活检测器
 * 
 *
 */
public class NodeAliveChecker {

	private static Logger logger = Logger.getLogger(NodeAliveChecker.class);

	private Set<String> nodes = new HashSet<String>();

	private ScheduledExecutorService checkExecutor = Executors
			.newScheduledThreadPool(2);

	private AttenuationTimer<String> attenuationTimer = new AttenuationTimer<String>();

	private INodeAliveListener nodeAliveListener;

	private INodeChangeListener nodeChangeListener;

	private Thread shutdownHook;

	public NodeAliveChecker(INodeChangeListener nodeChangeListener) {
		this.nodeChangeListener = nodeChangeListener;
		start();
	}

	public NodeAliveChecker(Collection<String> nodes,
			INodeAliveListener nodeAliveListener) {
		this.nodes.addAll(nodes);
		this.nodeAliveListener = nodeAliveListener;
		start();
	}

	public NodeAliveChecker(Collection<String> nodes,
			INodeChangeListener nodeChangeListener) {
		this.nodes.addAll(nodes);
		this.nodeChangeListener = nodeChangeListener;
		start();
	}

	public synchronized void addNode(String node) {
		// Only a node not already in the set gets a task, so adding the same node twice does not
		// ping it twice.
		if (nodes.add(node)) {
			schedulePingTask(node);
			LogUtils.info(logger, "NodeAliveChecker started for node: {0}.",
					node);
		}
	}

	public synchronized void shutdown() {
		try {
			if (checkExecutor != null) {
				checkExecutor.shutdown();
				// Lets running pings finish for up to five seconds, then interrupts whatever
				// remains.
				checkExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS);
				checkExecutor.shutdownNow();
			}
			LogUtils.info(logger, "NodeAliveChecker {0} shut down OK.", this);
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			// the VM is already shutting down, and the hook may be the caller
		}
	}

	private void schedulePingTask(final String node) {
		checkExecutor.scheduleWithFixedDelay(new Runnable() {

			// Counts consecutive failures for this node only; any successful ping resets it to 0.
			private volatile int failureCount = 0;

			@Override
			public void run() {
				try {
					HostPort.parse(node).ping();

					// A success with no prior failures notifies nobody, so listeners only hear of
					// recovery for a node that had failed.
					if (this.failureCount != 0) {
						this.failureCount = 0;

						attenuationTimer.reset(node);

						if (nodeAliveListener != null)
							nodeAliveListener.onAvailable(node);

						if (nodeChangeListener != null)
							nodeChangeListener.onAdd(node);
					}
				} catch (Throwable t) {
					// Logging depends on attenuationTimer.isOnTime(node), while the failure count
					// below advances on every failure.
					if (attenuationTimer.isOnTime(node))
						LogUtils.error(logger, "Ping host: {0} failed.", node);

					// Fires on exactly the third consecutive failure. Later failures push the
					// count past 3 and do not notify again until a success resets it.
					if (++this.failureCount == 3) {
						if (nodeAliveListener != null)
							nodeAliveListener.onUnavailable(node);

						if (nodeChangeListener != null)
							nodeChangeListener.onRemove(node);
					}
				}
			}

		}, 1000, 1000, TimeUnit.MILLISECONDS);
	}

	private void start() {
		// Every instance registers a hook, which its shutdown removes again.
		Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread() {
			@Override
			public void run() {
				shutdown();
			}
		});

		// The listener-only constructor starts with no nodes, so only the hook is registered until
		// addNode is called.
		if (nodes.isEmpty())
			return;

		for (String node : nodes)
			schedulePingTask(node);

		LogUtils.info(logger, "NodeAliveChecker started for nodes: {0}.", nodes);
	}
}
