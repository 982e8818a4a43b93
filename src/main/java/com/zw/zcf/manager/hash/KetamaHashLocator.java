package com.zw.zcf.manager.hash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Consistent hashing: each node stands at VIRTUAL_NODES points of a ring of KETAMA hashes, and a
 * key goes to the first node at or after its own hash, so adding or removing a node moves only
 * the keys next to it.
 */
public class KetamaHashLocator implements IHashLocator {

	private static final int VIRTUAL_NODES = 160;

	private List<String> nodes;
	private volatile TreeMap<Long, String> ring;

	public KetamaHashLocator(List<String> nodes) {
		updateNodes(nodes);
	}

	@Override
	public String getNodeByKey(String key) {
		// One read of the volatile ring, so a lookup sees a whole ring even while updateNodes
		// swaps in another.
		TreeMap<Long, String> current = ring;
		if (current.isEmpty()) {
			return null;
		}
		Map.Entry<Long, String> entry = current.ceilingEntry(HashAlgorithm.KETAMA_HASH.hash(key));
		// Past the highest point the ring wraps around to the first node.
		return entry != null ? entry.getValue() : current.firstEntry().getValue();
	}

	@Override
	public synchronized void addNode(String node) {
		if (!nodes.contains(node)) {
			List<String> list = new ArrayList<String>(nodes);
			list.add(node);
			updateNodes(list);
		}
	}

	@Override
	public synchronized void removeNode(String node) {
		List<String> list = new ArrayList<String>(nodes);
		list.remove(node);
		updateNodes(list);
	}

	@Override
	public synchronized void updateNodes(List<String> nodes) {
		TreeMap<Long, String> newRing = new TreeMap<Long, String>();
		for (String node : nodes) {
			for (int i = 0; i < VIRTUAL_NODES; i++) {
				// Points "node-0" to "node-159"; when two points share a hash, the node put later
				// holds it.
				newRing.put(HashAlgorithm.KETAMA_HASH.hash(node + "-" + i), node);
			}
		}
		// A copy, so changes to the caller's list do not reach the locator.
		this.nodes = new ArrayList<String>(nodes);
		this.ring = newRing;
	}

	@Override
	public String toString() {
		return "KetamaHashLocator " + nodes;
	}
}
