package com.zw.zcf.dao.mongo.factory;

import com.mongodb.ReadPreference;
import com.zw.zcf.dao.mongo.IMongoDao;
import com.zw.zcf.dao.mongo.ReplicaSetMongoDao;
import com.zw.zcf.dao.mongo.SimpleMongoDao;
import com.zw.zcf.reflection.TimeLoggerProxy;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.counter.McfCounterManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 统一管理 mongo DB 连接工厂
 */
public class MongoDaoFactory {

	/**
	 * 日志对象
	 */
	private static Logger logger = Logger.getLogger(MongoDaoFactory.class);
	/**
	 * 统计mongodb方法耗时临界值，超过此临界值打印timelogger信息
	 */
	public static long warnLogTimeThreshold = 100;

	private static Map<String, IMongoDao> daoMap = new ConcurrentHashMap<String, IMongoDao>();

	/**
	 * 获取简单的mongo dao
	 *
	 * @param hostport mongodb服务器地址
	 * @param dbname   数据库名字
	 * @param colname  表（collection）名字
	 */
	public static synchronized IMongoDao getSimpleMongoDao(String hostport, String dbname, String colname, String username,
											  String password) {
		IMongoDao mongoDao = null;
		// The credentials are part of the key, so a call with other credentials gets a dao of its own.
		String key = hostport + "." + dbname + "." + colname + "." + username + "." + password;
		mongoDao = daoMap.get(key);
		if (mongoDao == null) {
			try {
				mongoDao = new SimpleMongoDao(hostport, dbname, colname, username, password);
				if (mongoDao != null) {
					// Only the timing proxy is cached and handed out, so every call on the
					// returned dao is measured.
					mongoDao = wrapperTimeLogger(mongoDao);
					daoMap.put(key, mongoDao);
				}
			} catch (Exception e) {
				LogUtils
					.error(logger, e,
						"MongoDaoFactory getMongoDao error! hostport: {0}, dbname: {1}, colname: {2}",
						hostport, dbname, colname);
			}
		}
		return mongoDao;
	}

	/**
	 * 创建replica set mongodb dao
	 *
	 * @param hostports mongodb服务器列表
	 * @param dbname    数据库名字
	 * @param colname   表（collection）名字
	 * @param username  用户名
	 * @param password  密码
	 */
	public static synchronized IMongoDao getMongoDao(String hostports, String dbname, String colname, String username,
										String password) {
		IMongoDao mongoDao = null;
		String key = hostports + "." + dbname + "." + colname + "." + username + "." + password;
		mongoDao = daoMap.get(key);
		if (mongoDao == null) {
			try {
				mongoDao = new ReplicaSetMongoDao(hostports, dbname, colname, username, password);
				if (mongoDao != null) {
					mongoDao = wrapperTimeLogger(mongoDao);
					daoMap.put(key, mongoDao);
				}
			} catch (Exception e) {
				LogUtils
					.error(
						logger,
						e,
						"MongoDaoFactory getReplicaSetMongoDao error! hostport: {0}, dbname: {1}, colname: {2}",
						hostports, dbname, colname);
			}
		}
		return mongoDao;
	}

	/**
	 * 创建replica set mongodb dao
	 *
	 * @param hostports      mongodb服务器列表
	 * @param dbname         数据库名字
	 * @param colname        表（collection）名字
	 * @param readPreference 读取策略
	 */
	public static synchronized IMongoDao getMongoDao(String hostports, String dbname, String colname,
										ReadPreference readPreference) {
		IMongoDao mongoDao = null;
		// The read preference is part of the key, so this overload never returns a dao of the
		// credentialed one.
		String key = hostports + "." + dbname + "." + colname + "." + readPreference;
		mongoDao = daoMap.get(key);
		if (mongoDao == null) {
			try {
				mongoDao = new ReplicaSetMongoDao(hostports, dbname, colname, readPreference);
				if (mongoDao != null) {
					mongoDao = wrapperTimeLogger(mongoDao);
					daoMap.put(key, mongoDao);
				}
			} catch (Exception e) {
				LogUtils
					.error(
						logger,
						e,
						"MongoDaoFactory getReplicaSetMongoDao error! hostport: {0}, dbname: {1}, colname: {2}",
						hostports, dbname, colname);
			}
		}
		return mongoDao;
	}

	private static IMongoDao wrapperTimeLogger(IMongoDao mongoDao) {
		// warnLogTimeThreshold is read when a dao is created; changing it later affects only daos
		// built afterwards.
		return (IMongoDao) new TimeLoggerProxy(warnLogTimeThreshold, McfCounterManager.mongoTimeCounter,
			McfCounterManager.mongoCounter).bind(mongoDao, IMongoDao.class);
	}
}
