/*
 * Sends numeric keys to nodes by modulo over a copy-on-write node list: writers build a new list
 * under the lock and swap it into the volatile field, while readers take one snapshot, so a
 * concurrent add or remove never changes the list during a lookup.
 */
package com.zw.zcf.manager.hash;

import java.util.ArrayList;
import java.util.List;

/**
 * A key, read as a decimal number, goes to the node at its value modulo the node count.
 */
public class ModLocator implements IHashLocator {

	private volatile List<String> nodes;

	public ModLocator(List<String> nodes) {
		updateNodes(nodes);
	}

	@Override
	public String getNodeByKey(String key) {
		List<String> current = nodes;
		if (current.isEmpty()) {
			return null;
		}
		// Example: key "-7" with 3 nodes gives -7 % 3 = -1, abs 1, the second node; a non-numeric
		// key throws NumberFormatException.
		return current.get((int) Math.abs(Long.parseLong(key) % current.size()));
	}

	@Override
	public synchronized void addNode(String node) {
		if (!nodes.contains(node)) {
			List<String> list = new ArrayList<String>(nodes);
			list.add(node);
			nodes = list;
		}
	}

	@Override
	public synchronized void removeNode(String node) {
		List<String> list = new ArrayList<String>(nodes);
		list.remove(node);
		nodes = list;
	}

	@Override
	public synchronized void updateNodes(List<String> nodes) {
		this.nodes = new ArrayList<String>(nodes);
	}

	@Override
	public String toString() {
		return "ModLocator " + nodes;
	}
}
