package com.zw.zcf.dao.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * Mongodb 简单dao.
 * <p>主要负责连接一个mongodb数据库.</p>
 *
 */
public class SimpleMongoDao implements IMongoDao {

	private static Logger logger = Logger.getLogger(SimpleMongoDao.class);

	/**
	 * mongodb 客户端
	 */
	private MongoClient mongoClient;

	/**
	 * mongodb 连接的 database
	 */
	private DB db;

	/**
	 * mongodb 的 collection
	 */
	private DBCollection col;

	/**
	 * database的名字
	 */
	private String dbName;

	/**
	 * 集合的名字
	 */
	private String colName;

	private String IDS = "ids";

	/**
	 * 创建dao
	 *
	 * @param hostport 服务器的地址（包括端口） 例如: 127.0.0.1:27017,一定要携带端口
	 * @param dbname   数据库名字
	 * @param colname  集合名字
	 * @param username 用户名，在admin数据库中验证
	 * @param password 密码
	 * @throws Exception
	 */
	public SimpleMongoDao(String hostport, String dbname, String colname, String username, String password)
			throws Exception {
		// 配置mongo连接
		MongoClientOptions.Builder builder = MongoClientOptions.builder();
		// Lets the driver retry a failed connection instead of failing at once.
		builder.autoConnectRetry(true);

		MongoClientOptions options = builder.build();

		mongoClient = new MongoClient(new ServerAddress(hostport), options);
		// 用户名密码验证的数据库
		try {
			mongoClient.getDB("admin").authenticate(username, password.toCharArray());
		} catch (RuntimeException e) {
			mongoClient.close();
			throw e;
		}

		dbName = dbname;
		colName = colname;
		db = mongoClient.getDB(dbname);
		col = db.getCollection(colname);
	}

	/**
	 * @param quickClear 快速清理，如果为false，则只删除数据，为true时会按照表索引重新生成一份新表。
	 */
	public synchronized void clear(boolean quickClear) {
		// The method is synchronized because the quick path swaps col; only calls through this
		// object are serialized, not other users of the same collection.
		if (quickClear) {
			logger.info("start quick clearing mongo db table : " + dbName + "/" + colName);
			// 快速删除
			List<DBObject> indexes = col.getIndexInfo();

			logger.info("indexes size: " + indexes.size());

			// Indexes are read before dropping because drop() removes the collection together with
			// its index definitions, so this list is the only record left to rebuild them from.
			col.dropIndexes();
			col.drop();

			// The old DBCollection handle refers to the dropped collection; it is fetched again so
			// the rebuilt indexes and later calls land on the new one.
			col = db.getCollection(colName);

			for (DBObject o : indexes) {
				// Only the key pattern of each index is copied; options such as unique or sparse
				// are not carried over, and the default _id index is recreated the same way.
				DBObject index = (DBObject) o.get("key");
				Set<String> keys = index.keySet();
				BasicDBObject indexKeys = new BasicDBObject();
				for (String key : keys) {
					indexKeys.append(key, index.get(key));
				}
				ensureIndex(indexKeys);
			}
			logger.info("Finished! indexes size: " + col.getIndexInfo().size());
		} else {
			logger.info("start deleting data from mongo db table : " + dbName + "/" + colName);
			// An empty query matches every document, so this removes all data but keeps the
			// collection and its indexes.
			col.remove(new BasicDBObject());
		}
	}

	/**
	 * 添加 数据
	 */
	public void insert(Map<String, Object> obj) {
		DBObject bo = toDBObject(obj);
		col.insert(bo);
	}

	/**
	 * 添加 数据
	 */
	public void insert(Object obj) throws Exception {
		DBObject bo = toDBObject(obj);
		col.insert(bo);
	}

	/**
	 * 批量添加 数据
	 */
	public void insert(List<Map<String, Object>> objs) {
		List<DBObject> dbObjs = new ArrayList<DBObject>();
		for (Map<String, Object> obj : objs) {
			dbObjs.add(toDBObject(obj));
		}
		col.insert(dbObjs);
	}

	/**
	 * 更新数据
	 *
	 * @param cond 更新条件
	 * @param obj  更新数据
	 */
	public void update(Map<String, Object> cond, Map<String, Object> obj) {
		// The short form upserts and touches only the first match.
		update(cond, obj, true, false);
	}

	/**
	 * 更新数据
	 *
	 * @param cond   更新条件
	 * @param obj    更新数据
	 * @param upsert true表示"要更新的数据不存在时就插入",false表示"要更新的数据不存在时不插入"
	 * @param multi  false表示"只更新一条记录", true表示"把所有匹配的记录都更新"
	 */
	public void update(Map<String, Object> cond, Map<String, Object> obj, boolean upsert, boolean multi) {
		// Wrapping in $set changes only the given fields; without it the whole matched document
		// would be replaced by obj.
		col.update(toDBObject(cond), toDBObject(SET, obj), upsert, multi);
	}

	/**
	 * 更新数据
	 *
	 * @param cond   更新条件
	 * @param obj    更新数据
	 * @param upsert true表示"要更新的数据不存在时就插入",false表示"要更新的数据不存在时不插入"
	 * @param multi  false表示"只更新一条记录", true表示"把所有匹配的记录都更新"
	 */
	public void update(Map<String, Object> cond, Object obj, boolean upsert, boolean multi) throws Exception {
		col.update(toDBObject(cond), toDBObject(SET, obj), upsert, multi);
	}

	/**
	 * 除去(删除)某个字段数据
	 *
	 * @param cond     更新条件
	 * @param unsetVal 要删除的字段名
	 * @param upsert   true表示"要更新的数据不存在时就插入",false表示"要更新的数据不存在时不插入"
	 * @param multi    false表示"只更新一条记录", true表示"把所有匹配的记录都更新"
	 */
	public void unset(Map<String, Object> cond, Map<String, Object> unsetVal, boolean upsert, boolean multi) {
		// $unset removes the listed field names; their values are ignored.
		col.update(toDBObject(cond), toDBObject(UNSET, unsetVal), upsert, multi);
	}

	/**
	 * 删除数据
	 */
	public void delete(Map<String, Object> cond) {
		delete(toDBObject(cond));
	}

	/**
	 * 删除数据
	 */
	public void delete(DBObject cond) {
		col.remove(cond);
	}

	/**
	 * 找单条数据
	 *
	 * @return 第一条记录
	 */
	public Map<String, Object> findOne(Map<String, Object> cond) {
		DBObject condition = toDBObject(cond);
		return findSingle(condition, null);
	}

	/**
	 * 找单条数据并转换为实体对象
	 *
	 * @return 第一条记录
	 */
	public <T> T findOneToEntity(Map<String, Object> cond, Class<T> cls) throws Exception {
		DBObject condition = toDBObject(cond);
		Map<String, Object> map = findSingle(condition, null);
		if (map == null) return null;
		T obj = cls.newInstance();
		BeanUtils.copyProperties(obj, map);
		return obj;
	}

	/**
	 * 找单条数据，只返回指定字段
	 *
	 * @return 第一条记录
	 */
	public Map<String, Object> findOne(Map<String, Object> cond, List<String> fields) {
		DBObject condition = toDBObject(cond);
		DBObject returnedFields = toDBObject(fields);
		return findSingle(condition, returnedFields);
	}

	/**
	 * 找单条数据
	 *
	 * @param cond           查询条件的字段
	 * @param returnedFields 只返回的字段，如果为null则返回记录所有字段
	 * @return 找到的记录，没有则为null
	 */
	private Map<String, Object> findSingle(DBObject cond, final DBObject returnedFields) {
		DBObject obj = col.findOne(cond, returnedFields);
		if (obj == null) {
			return null;
		}
		return obj.toMap();
	}

	/**
	 * 找单条数据
	 *
	 * @param cond 查询条件
	 * @param sort 记录的排序
	 */
	public Map<String, Object> findOne(Map<String, Object> cond, Map<String, Object> sort) {
		List<Map<String, Object>> list = findList(cond, sort, 0, 1);
		// Fetches at most one record through the sorted list query, since findOne on the
		// collection cannot take a sort.
		return list.size() == 0 ? null : list.get(0);
	}

	/**
	 * 返回所有collection记录.
	 */
	public List<Map<String, Object>> findAll() {
		return findList(new HashMap<String, Object>(), null, 0, -1);
	}

	/**
	 * 找规定的所有记录
	 *
	 * @param cond  查询条件
	 * @param sort  记录的排序
	 * @param start 跳过的记录条数
	 * @param size  返回记录的最多条数，如果小于等于0，则为不限制
	 * @return 规定的所有记录
	 */
	public List<Map<String, Object>> findList(Map<String, Object> cond, Map<String, Object> sort, int start, int size) {
		return findList(cond, null, sort, start, size);
	}

	/**
	 * 找规定的所有记录
	 *
	 * @param cond   查询条件
	 * @param fields 需要的字段,如果为null，则返回记录所有信息
	 * @param sort   记录的排序
	 * @param start  跳过的记录条数
	 * @param size   返回记录的最多条数，如果小于等于0，则为不限制
	 * @return 规定的所有记录
	 */
	public List<Map<String, Object>> findList(Map<String, Object> cond, List<String> fields, Map<String, Object> sort,
											  int start, int size) {
		DBObject condition = toDBObject(cond);
		DBObject returnedFields = toDBObject(fields);
		DBObject sortBy = toDBObject(sort);
		return findList(condition, returnedFields, sortBy, start, size);
	}

	/**
	 * 找规定的所有记录
	 *
	 * @param cond           查询条件的字段
	 * @param returnedFields 只返回的字段，如果为null则返回记录所有字段
	 * @return 规定的所有记录
	 */
	private List<Map<String, Object>> findList(DBObject cond, final DBObject returnedFields, final DBObject sort,
											   int start, int size) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// skip is applied before limit, so start=20, size=10 returns records 21 to 30; a size of 0
		// or less leaves the cursor unlimited.
		DBCursor cursor = col.find(cond, returnedFields).skip(start);
		if (size > 0) {
			cursor = cursor.limit(size);
		}
		if (sort != null) {
			// Sorting is set on the cursor before iteration starts; the server applies it ahead of
			// skip and limit regardless of call order here.
			cursor.sort(sort);
		}
		while (cursor.hasNext()) {
			DBObject obj = cursor.next();
			list.add(obj.toMap());
		}
		return list;
	}

	/**
	 * 分组计算 返回 规定格式的分组计算结果
	 *
	 * @param key     分组的字段名，每一个key的值就是数据表里该字段的值
	 * @param cond    查询条件
	 * @param initial 对每个分组组合数据的初始值
	 * @param reduce  分组完成后对每个分组做的操作，操作结果保存到initial里面
	 * @return 规定格式的分组计算结果
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> findByGroup(Map<String, Object> key, Map<String, Object> cond,
												 Map<String, Object> initial, String reduce) {
		// An empty finalize string is passed instead of null, so the group command always carries
		// a finalize field.
		return (List<Map<String, Object>>) findByGroup(toDBObject(key), toDBObject(cond), toDBObject(initial), reduce,
			"");
	}

	/**
	 * 分组计算 返回 规定格式的分组计算结果
	 *
	 * @param key      分组的字段名，每一个key的值就是数据表里该字段的值
	 * @param cond     查询条件
	 * @param initial  对每个分组组合数据的初始值
	 * @param reduce   分组完成后对每个分组做的操作，操作结果保存到initial里面
	 * @param finalize 分组和累加后期处理
	 * @return 规定格式的分组计算结果
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> findByGroup(Map<String, Object> key, Map<String, Object> cond,
												 Map<String, Object> initial, String reduce, String finalize) {
		return (List<Map<String, Object>>) findByGroup(toDBObject(key), toDBObject(cond), toDBObject(initial), reduce,
			finalize);
	}

	/**
	 * 分组计算 返回 规定格式的分组计算结果
	 *
	 * @param key      分组的字段名，每一个key的值就是数据表里该字段的值
	 * @param cond     查询条件
	 * @param initial  对每个分组组合数据的初始值
	 * @param reduce   分组完成后对每个分组做的操作，操作结果保存到initial里面
	 * @param finalize 分组和累加后期处理
	 * @return 规定格式的分组计算结果
	 */
	public DBObject findByGroup(final DBObject key, DBObject cond, DBObject initial, String reduce, String finalize) {

		// Null arguments become an empty document or empty string so the group command is always
		// built with every field present.
		if (cond == null) {
			cond = new BasicDBObject();
		}
		if (initial == null) {
			initial = new BasicDBObject();
		}
		if (reduce == null) {
			reduce = "";
		}
		if (finalize == null) {
			finalize = "";
		}

		CommandResult res = db.command(new BasicDBObject("group",
			BasicDBObjectBuilder.start().add("ns", col.getName()).add("key", key).add("cond", cond)
				.add("$reduce", reduce).add("initial", initial).add("finalize", finalize).get()));

		// Command failures surface here as an exception instead of returning a result without
		// retval.
		res.throwOnError();
		return (DBObject) res.get("retval");
	}

	/**
	 * 返回数据表规定的元素个数
	 *
	 * @param cond 查询条件
	 * @return 数据表规定的元素个数
	 */
	public int getCount(Map<String, Object> cond) {
		DBObject condition = toDBObject(cond);
		return getCount(condition);
	}

	/**
	 * 返回数据表规定的元素个数
	 *
	 * @param cond 查询条件的字段
	 * @return 数据表规定的元素个数
	 */
	public int getCount(DBObject cond) {
		// Counts through a cursor, so an int is returned; a null condition counts every document.
		return col.find(cond).count();
	}

	/**
	 * 获取自增ID
	 *
	 * @param colName collection name（必须使用此方法存id时的collection name）
	 */
	public long getAutoId(String colName) throws Exception {
		DBCollection table = db.getCollection(IDS);
		DBObject query = new BasicDBObject();
		query.put("name", colName);
		DBObject newDocument = new BasicDBObject();
		newDocument.put("$inc", new BasicDBObject().append("id", 1L));
		// Upsert with returnNew makes the first call for an unknown name create the counter
		// document with id 1 and return it, so the result never comes back null.
		DBObject ret = table.findAndModify(query, null, null, false, newDocument, true, true);
		// The stored counter is already incremented, and one more is added on return: a counter at
		// 4 becomes 5 and this returns 6.
		return (Long) ret.get("id") + 1;
	}

	/**
	 * 创建索引，如果已建索引则忽略此次创建
	 */
	public void ensureIndex(DBObject keys) {
		col.ensureIndex(keys);
	}

	/**
	 * 取得数据库中所有表的集合
	 */
	public Set<String> getCollectionNames() {
		return db.getCollectionNames();
	}

	/**
	 * 获取数据库名列表
	 *
	 * @return 数据库名列表
	 */
	public List<String> getDatabaseNames() {
		return mongoClient.getDatabaseNames();
	}

	/**
	 * Map转换DBObject对象
	 *
	 * @param key 外层键
	 * @param map 内层键/值
	 * @return DBObject
	 */
	private DBObject toDBObject(String key, Map<String, Object> map) {
		// A null map yields a null document, and null stays the meaning of no condition or no
		// projection in the callers.
		if (map == null) {
			return null;
		}
		return new BasicDBObject(key, map);
	}

	/**
	 * 普通类转换为Map后，转换DBObject对象
	 *
	 * @param key   外层键
	 * @param param 内层键/值
	 * @return DBObject
	 */
	private DBObject toDBObject(String key, Object param) throws Exception {
		if (param == null) {
			return null;
		}
		return new BasicDBObject(key, toDBObject(param));
	}

	/**
	 * Map转换DBObject对象
	 *
	 * @param map 内层键/值
	 * @return DBObject
	 */
	private DBObject toDBObject(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		return new BasicDBObject(map);
	}

	/**
	 * 普通类转换为Map后，转换DBObject对象
	 *
	 * @param param 内层键/值
	 * @return DBObject
	 */
	private DBObject toDBObject(Object param) throws Exception {
		if (param == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		// The bean's readable properties, but its class, become the document's keys.
		map.putAll(PropertyUtils.describe(param));
		map.remove("class");
		return new BasicDBObject(map);
	}

	/**
	 * List转换DBObject对象
	 *
	 * @param list 列表
	 * @return DBObject
	 */
	private DBObject toDBObject(List<String> list) {
		if (list == null) {
			return null;
		}
		// 如果list为空，则返回空obj
		DBObject obj = new BasicDBObject();
		for (String e : list) {
			obj.put(e, true);
		}
		// Naming fields turns the projection into an include list; _id would still come back by
		// default, so it is excluded unless asked for. An empty list keeps all fields.
		if (!list.isEmpty() && !list.contains("_id")) {
			obj.put("_id", false);
		}
		return obj;
	}

	public MongoClient getMongo() {
		return mongoClient;
	}

	public DB getDb() {
		return db;
	}

	public DBCollection getCol() {
		return col;
	}

	@Override
	public String toString() {
		// mongoClient为空时不取连接地址
		if (mongoClient == null) {
			return "SimpleMongoDao{" + "mongoClient=" + mongoClient + ", dbName='" + dbName + '\'' + ", colName='"
				+ colName + '\'' + '}';
		}
		return "SimpleMongoDao{" + "mongoClient=" + mongoClient.getAddress() + ", dbName='" + dbName + '\''
			+ ", colName='" + colName + '\'' + '}';
	}

}
