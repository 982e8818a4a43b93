/*
 * Wraps one MongoDB collection behind a replica-set client. It turns plain maps, beans and field
 * lists into driver DBObjects for inserts, $set and $unset updates, paged finds, group commands
 * and counts. Both constructors parse a comma-separated host:port list and build the client with
 * automatic connect retry. They then bind the db and col handles that most methods use. The
 * private toDBObject overloads are the single conversion path and map null to null, so optional
 * arguments reach the driver as null. clear may replace col, and getAutoId keeps its counters in a
 * separate collection.
 */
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
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.zw.zcf.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * The mongodb dao with MongoDB Replica Set Connection support.
 * <p>
 * The implements is based on com.mongodb.MongoClient
 * <p>
 * The class provide some of the most base operation of mongoDb include Insert, Query, Group, by giving Map.
 */
public class ReplicaSetMongoDao implements IMongoDao {


    private static Logger logger = Logger.getLogger(ReplicaSetMongoDao.class);
    private MongoClient mongoClient;

    private DB db;
    private DBCollection col;
    private String dbName;
    private String colName;
    /**
     * Name of the collection, in the same database, that holds the per-name counters used by
     * getAutoId.
     */
    private String IDS = "ids";

    public ReplicaSetMongoDao(String hostports, String dbname, String colname, ReadPreference readPreference)
            throws Exception {
        // hostports is a comma-separated list such as h1:27017,h2:27017. Each entry must hold a
        // host and a numeric port separated by a colon, or parsing throws.
        String[] hostportArray = StringUtils.split(hostports, ",");
        List<ServerAddress> list = new ArrayList<ServerAddress>();
        for (String hostport : hostportArray) {
            String host = StringUtils.split(hostport, ":")[0];
            int port = Integer.parseInt(StringUtils.split(hostport, ":")[1]);
            ServerAddress serverAddress = new ServerAddress(host, port);
            list.add(serverAddress);
        }
        MongoClientOptions.Builder builder = MongoClientOptions.builder();
        builder.autoConnectRetry(true);
        // Reads follow the caller's preference.
        builder.readPreference(readPreference);
        MongoClientOptions options = builder.build();
        mongoClient = new MongoClient(list, options);
        dbName = dbname;
        colName = colname;
        db = mongoClient.getDB(dbname);
        col = db.getCollection(colname);
    }

    public ReplicaSetMongoDao(String hostports, String dbname, String colname, String username, String password)
            throws Exception {
        String[] hostportArray = StringUtils.split(hostports, ",");
        List<ServerAddress> list = new ArrayList<ServerAddress>();
        for (String hostport : hostportArray) {
            String host = StringUtils.split(hostport, ":")[0];
            int port = Integer.parseInt(StringUtils.split(hostport, ":")[1]);
            ServerAddress serverAddress = new ServerAddress(host, port);
            list.add(serverAddress);
        }
        MongoClientOptions.Builder builder = MongoClientOptions.builder();
        builder.autoConnectRetry(true);
        // This constructor fixes reads to secondaryPreferred, so reads use a secondary when one is
        // available.
        builder.readPreference(ReadPreference.secondaryPreferred());
        MongoClientOptions options = builder.build();
        mongoClient = new MongoClient(list, options);
        // A null password throws NullPointerException here, and the client is closed.
        try {
            // Credentials are checked against the admin database before the db and col handles are
            // bound.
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
     * Clear the mongo db/table. Use with caution!
     * <p>
     * depending on quickClear is true or false, you could delete a mongo db database table between two methods:
     * <p>
     * 1. DBCollection.remove(...) - this method delete the data from a mongo db table, but doesn't delete the mongo
     * table indexes.
     * <p>
     * 2. DBCollection.drop() - this method delete the data and indexes both from a mongo db table.
     * <p>
     *
     * @param quickClear drop the table together with its indexes and recreate the indexes afterwards, instead of
     *                   removing the data record by record.
     */
    public synchronized void clear(boolean quickClear) {
        if (quickClear) {
            logger.info("start quick clearing mongo db table : " + dbName + "/" + colName);
            // Index descriptions are read before dropping, because drop removes them along with
            // the data.
            List<DBObject> indexes = col.getIndexInfo();
            logger.info("indexes size: " + indexes.size());
            col.dropIndexes();
            col.drop();
            // Fetches the collection handle into col again after the drop.
            col = db.getCollection(colName);

            // Only each index's key pattern, such as {name:1, age:-1}, is passed to ensureIndex,
            // so other options in the description are not carried over.
            for (DBObject o : indexes) {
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
            // An empty query matches every document, and the indexes stay in place.
            col.remove(new BasicDBObject());
        }
    }


    /**
     * This overload is chosen whenever the argument's static type is a Map, and the map's entries
     * become the document.
     */
    public void insert(Map<String, Object> obj) {
        DBObject bo = toDBObject(obj);
        col.insert(bo);
    }

    /**
     * Describing the bean can raise reflection exceptions, hence the throws clause.
     */
    public void insert(Object obj) throws Exception {
        DBObject bo = toDBObject(obj);
        col.insert(bo);
    }


    /**
     * Every map is converted first, and then all are sent in a single insert call.
     */
    public void insert(List<Map<String, Object>> objs) {
        List<DBObject> dbObjs = new ArrayList<DBObject>();
        for (Map<String, Object> obj : objs) {
            dbObjs.add(toDBObject(obj));
        }
        col.insert(dbObjs);
    }

    /**
     * Defaults to upsert true and multi false: it creates a document when none matches and
     * otherwise changes only the first match.
     */
    public void update(Map<String, Object> cond, Map<String, Object> obj) {
        update(cond, obj, true, false);
    }

    public void update(Map<String, Object> cond, Map<String, Object> obj, boolean upsert, boolean multi) {
        // Wraps obj as {$set: obj}, so only the listed fields change. For example, cond {id:7}
        // with obj {state:"done"} sets state on the document whose id is 7 and leaves its other
        // fields alone.
        col.update(toDBObject(cond), toDBObject(SET, obj), upsert, multi);
    }

    public void update(Map<String, Object> cond, Object obj, boolean upsert, boolean multi) throws Exception {
        col.update(toDBObject(cond), toDBObject(SET, obj), upsert, multi);
    }

    public void unset(Map<String, Object> cond, Map<String, Object> unsetVal, boolean upsert, boolean multi) {
        // Builds {$unset: unsetVal}; MongoDB uses only its keys to pick the fields to remove.
        col.update(toDBObject(cond), toDBObject(UNSET, unsetVal), upsert, multi);
    }

    public void delete(Map<String, Object> cond) {
        delete(toDBObject(cond));
    }

    /**
     * Removes every document that matches cond; an empty condition removes all of them.
     */
    public void delete(DBObject cond) {
        col.remove(cond);
    }

    /**
     * get a record from db. if there are more then one record satisfying the condition, then get the first one.
     */
    public Map<String, Object> findOne(Map<String, Object> cond) {
        DBObject condition = toDBObject(cond);
        return findSingle(condition, null);
    }

    /**
     * Copies the first match's fields onto a new instance with BeanUtils, which needs an
     * accessible no-argument constructor. Returns null when nothing matches.
     */
    public <T> T findOneToEntity(Map<String, Object> cond, Class<T> cls) throws Exception {
        DBObject condition = toDBObject(cond);
        Map<String, Object> map = findSingle(condition, null);
        if (map == null)
            return null;
        T obj = cls.newInstance();
        BeanUtils.copyProperties(obj, map);
        return obj;
    }

    /**
     * get a record from db. if there are more then one record satisfying the condition, then get the first one.
     */
    public Map<String, Object> findOne(Map<String, Object> cond, List<String> returnedFields) {
        DBObject condition = toDBObject(cond);
        return findSingle(condition, toDBObject(returnedFields));
    }

    private Map<String, Object> findSingle(DBObject cond, DBObject returnedFields) {
        // A null returnedFields returns all fields.
        DBObject obj = col.findOne(cond, returnedFields);
        if (obj == null)
            return null;
        return obj.toMap();
    }

    public Map<String, Object> findOne(Map<String, Object> cond, Map<String, Object> sort) {
        // Reads at most one document after sorting, so the sort decides which match comes back.
        // Returns null on an empty result.
        List<Map<String, Object>> list = findList(cond, sort, 0, 1);
        return list.size() == 0 ? null : list.get(0);
    }

    public List<Map<String, Object>> findAll() {
        // An empty condition and size -1 mean no filter and no limit.
        return findList(new HashMap(), null, 0, -1);
    }

    public List<Map<String, Object>> findList(Map<String, Object> cond, Map<String, Object> sort, int start, int size) {
        return findList(cond, null, sort, start, size);
    }

    public List<Map<String, Object>> findList(Map<String, Object> cond, List<String> fields, Map<String, Object> sort, int start, int size) {
        DBObject condition = toDBObject(cond);
        DBObject returnedFields = toDBObject(fields);
        DBObject sortBy = toDBObject(sort);

        return findList(condition, returnedFields, sortBy, start, size);
    }

    private List<Map<String, Object>> findList(DBObject cond, DBObject fields, DBObject sort, int start, int size) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Skips start documents, then applies the limit only when size is positive. For example,
        // start 20 and size 10 return the 21st to 30th matches, while size 0 or -1 returns
        // everything after the first 20.
        DBCursor cursor = col.find(cond, fields).skip(start);
        if (size > 0)
            cursor = cursor.limit(size);
        // Sort is set before iterating, because a cursor's order can't change once reading has
        // started.
        if (sort != null)
            cursor.sort(sort);
        while (cursor.hasNext()) {
            DBObject obj = cursor.next();
            list.add(obj.toMap());
        }
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Map<String, Object>> findByGroup(Map<String, Object> key, Map<String, Object> cond, Map<String, Object> initial,
                                                 String reduce) {
        // Passes an empty finalize. The raw cast relies on the command's retval being a list of
        // result documents.
        return (List) findByGroup(toDBObject(key), toDBObject(cond), toDBObject(initial), reduce, "");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Map<String, Object>> findByGroup(Map<String, Object> key, Map<String, Object> cond, Map<String, Object> initial,
                                                 String reduce, String finalize) {
        return (List) findByGroup(toDBObject(key), toDBObject(cond), toDBObject(initial), reduce, finalize);
    }


    public DBObject findByGroup(DBObject key, DBObject cond, DBObject initial, String reduce, String finalize) {
        // A null cond, initial, reduce or finalize is replaced by an empty value, so the command
        // always carries every field; key is passed as given.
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
        // Runs the server-side group command on this collection, combining matched documents by
        // key with the JavaScript reduce and the optional finalize.
        CommandResult res = db.command(new BasicDBObject("group", BasicDBObjectBuilder.start()//
                .add("ns", col.getName())//
                .add("key", key)//
                .add("cond", cond)//
                .add("$reduce", reduce)//
                .add("initial", initial)//
                .add("finalize", finalize)//
                .get())//
        );
        // Raises the driver's exception when the server reports failure, rather than returning an
        // absent retval.
        res.throwOnError();
        return (DBObject) res.get("retval");
    }

    public int getCount(Map<String, Object> cond) {
        DBObject condition = toDBObject(cond);
        return getCount(condition);
    }

    public int getCount(DBObject cond) {
        // Counts on the server every document that matches cond.
        return col.find(cond).count();
    }

    /**
     * The colName parameter shadows the field. The counter is therefore keyed by the name given,
     * which need not be this DAO's collection.
     */
    public long getAutoId(String colName) throws Exception {
        DBCollection table = db.getCollection(IDS);
        DBObject query = new BasicDBObject();
        query.put("name", colName);
        DBObject newDocument = new BasicDBObject();
        newDocument.put("$inc", new BasicDBObject().append("id", 1L));
        // With upsert and returnNew both true, findAndModify atomically increments id by one. It
        // creates {name, id: 1} on first use and returns the updated document.
        DBObject ret = table.findAndModify(query, null, null, false, newDocument, true, true);
        return ((Long) ret.get("id")) + 1;
    }

    public void ensureIndex(DBObject keys) {
        // Creates the index only if it is missing; clear relies on this to restore indexes.
        col.ensureIndex(keys);
    }

    public Set<String> getCollectionNames() {
        return db.getCollectionNames();
    }

    public List<String> getDatabaseNames() {
        return mongoClient.getDatabaseNames();
    }


    /**
     * Wraps a map under an operator key; for example, SET with {a:1} gives {$set: {a:1}}.
     */
    private DBObject toDBObject(String key, Map<String, Object> map) {
        if (map == null)
            return null;
        return new BasicDBObject(key, map);
    }

    private DBObject toDBObject(String key, Object param) throws Exception {
        if (param == null)
            return null;
        // Does the same wrapping for a bean, after converting it with the bean-to-document
        // overload.
        return new BasicDBObject(key, toDBObject(param));

    }

    /**
     * Copies the map's entries into a new document. null stays null, so an absent condition, sort
     * or update reaches the driver as null.
     */
    private DBObject toDBObject(Map<String, Object> map) {
        if (map == null)
            return null;
        return new BasicDBObject(map);
    }

    private DBObject toDBObject(Object param) throws Exception {
        if (param == null)
            return null;
        Map<String, Object> map = new HashMap<String, Object>();
        // The bean's readable properties, but its class, become the document's keys.
        map.putAll(PropertyUtils.describe(param));
        map.remove("class");
        return new BasicDBObject(map);

    }

    private DBObject toDBObject(List<String> list) {
        if (list == null)
            return null;
        // Builds a projection that marks each listed field true; a null list means no projection,
        // so all fields are returned.
        DBObject obj = new BasicDBObject();
        for (String e : list)
            obj.put(e, true);

        // exclude '_id' unless it is requested or no fields are given
        if (!(list.isEmpty() || list.contains("_id"))) {
            obj.put("_id", false);
        }
        return obj;
    }

    public DB getDb() {
        return db;
    }

    public DBCollection getCol() {
        return col;
    }

    @Override
    public String toString() {
        // The address is read only when a client exists.
        if (mongoClient == null) {
            return "ReplicaSetMongoDao{" +
                    "mongoClient=" + mongoClient +
                    ", dbName='" + dbName + '\'' +
                    ", colName='" + colName + '\'' +
                    '}';
        } else {
            return "ReplicaSetMongoDao{" +
                    "mongoClient=" + mongoClient.getAddress() +
                    ", dbName='" + dbName + '\'' +
                    ", colName='" + colName + '\'' +
                    '}';
        }
    }
}
