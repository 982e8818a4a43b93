package com.zw.zcf.dao.redis.factory;

import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.impl.RedisDao;
import com.zw.zcf.reflection.TimeLoggerProxy;
import com.zw.zcf.sharding.Constants;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.PropertiesManager;
import com.zw.zcf.util.counter.McfCounterManager;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;

import redis.clients.jedis.JedisPoolConfig;

/**
 * One IRedisDao per host:port, timed into the Redis counters; pool settings come from a
 * properties file as config_<name>_<setting> (settings named in sharding.Constants).
 */
public class RedisDaoFactory {

	public static final JedisPoolConfig DEFAULT_POOL_CONFIG = new JedisPoolConfig();
	/**
	 * Threshold in ms above which a Redis call is logged.
	 */
	public static long warnLogTimeThreshold = 20;

	private static Map<String, IRedisDao> daoMap = new ConcurrentHashMap<String, IRedisDao>();
	private static String propertyFile;
	private static Map<String, Object> poolConfigs;

	/**
	 * The file is read at the first getPoolConfig.
	 */
	public static synchronized void loadPropertiesLazy(String file) {
		propertyFile = file;
		// Dropping the cache makes the next getPoolConfig read the new file.
		poolConfigs = null;
	}

	/**
	 * The pool settings named name ("default" when null), or DEFAULT_POOL_CONFIG when the file
	 * has none of that name.
	 */
	public static synchronized JedisPoolConfig getPoolConfig(String name) {
		if (poolConfigs == null) {
			// With no file every name falls back to DEFAULT_POOL_CONFIG; the map is read once and
			// kept until loadPropertiesLazy runs again.
			poolConfigs = propertyFile == null ? Collections.<String, Object>emptyMap()
					: new PropertiesManager(propertyFile).getPropsByPrefix(Constants.KEY_PREFIX_CONFIG);
		}
		Map<?, ?> settings = (Map<?, ?>) poolConfigs.get(Constants.KEY_PREFIX_CONFIG + (name == null ? Constants.VALUE_DEFAULT : name));
		if (settings == null) {
			// One shared instance for every fallback, so a caller changing it changes it for all.
			return DEFAULT_POOL_CONFIG;
		}
		JedisPoolConfig config = new JedisPoolConfig();
		// A setting that is absent or not a number keeps the JedisPoolConfig default;
		// KEY_MAX_ACTIVE feeds maxTotal.
		config.setMaxTotal(MapUtils.getIntValue(settings, Constants.KEY_MAX_ACTIVE, config.getMaxTotal()));
		config.setMaxIdle(MapUtils.getIntValue(settings, Constants.KEY_MAX_IDLE, config.getMaxIdle()));
		config.setMaxWaitMillis(MapUtils.getLongValue(settings, Constants.KEY_MAX_WAIT, config.getMaxWaitMillis()));
		config.setTestOnBorrow(MapUtils.getBooleanValue(settings, Constants.KEY_TEST_ON_BORROW, config.getTestOnBorrow()));
		return config;
	}

	public static IRedisDao getRedisDao(String host, int port, String password) {
		return getRedisDao(new HostPort(host, port), DEFAULT_POOL_CONFIG, password);
	}

	/**
	 * The first call for a host:port builds its dao; later calls get that one, whatever their
	 * config and password.
	 */
	public static IRedisDao getRedisDao(HostPort hostport, JedisPoolConfig config, String password) {
		// The lock is taken only on a miss, and the second lookup inside it stops two threads from
		// building two pools for one server.
		IRedisDao redisDao = daoMap.get(hostport.toString());
		if (redisDao == null) {
			synchronized (RedisDaoFactory.class) {
				redisDao = daoMap.get(hostport.toString());
				if (redisDao == null) {
					// Callers get only the IRedisDao proxy; warnLogTimeThreshold is read here, so
					// changing it later affects only daos built afterwards.
					redisDao = (IRedisDao) new TimeLoggerProxy(warnLogTimeThreshold, McfCounterManager.redisTimeCounter,
							McfCounterManager.redisCounter).bind(new RedisDao(hostport, config, password), IRedisDao.class);
					daoMap.put(hostport.toString(), redisDao);
				}
			}
		}
		return redisDao;
	}
}
