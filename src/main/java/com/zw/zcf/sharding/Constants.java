/*
 * String keys for cluster and node configuration: name prefixes and a separator, properties for a
 * range (start, end, count), a node's host and port, hashing and rehash options, pool settings,
 * and the literal values true, false and default.
 */
package com.zw.zcf.sharding;

public final class Constants {
	public static final String KEY_PREFIX_CONFIG = "config_";
	public static final String KEY_PREFIX_NODE = "redis_node_";
	public static final String KEY_PREFIX_CLUSTER = "redis_cluster_";
	public static final String KEY_SEPARATOR = "_";

	public static final String KEY_START = "start";
	public static final String KEY_END = "end";
	public static final String KEY_COUNT = "count";
	public static final String KEY_HOST = "host";
	public static final String KEY_PORT = "port";
	public static final String KEY_LAZY = "lazy";
	public static final String KEY_CONFIG = "config";
	public static final String KEY_AUTO_REHASH = "autoRehash";
	/**
	 * Typed as Object rather than String, so using it where a String is required needs a cast,
	 * though equals comparisons work as usual.
	 */
	public static final Object KEY_HASH_ALG = "hashAlgorithm";

	public static final String KEY_MAX_ACTIVE = "maxActive";
	public static final String KEY_MAX_IDLE = "maxIdle";
	public static final String KEY_MAX_WAIT = "maxWait";
	public static final String KEY_TEST_ON_BORROW = "testOnBorrow";

	public static final String VALUE_TRUE = "true";
	public static final String VALUE_FALSE = "false";

	public static final String VALUE_DEFAULT = "default";
}
