package com.zw.zcf.dao.mongo;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The interface of MongoDao.
 */
public interface IMongoDao {
    /**
     * Operator keys passed through to MongoDB queries and updates.
     */
    public static final String SET = "$set";
    public static final String OR = "$or";
    public static final String IN = "$in";
    public static final String NOT_IN = "$nin";
    public static final String GT = "$gt";
    public static final String LT = "$lt";
    public static final String GT_EQUAL = "$gte";
    public static final String LT_EQUAL = "$lte";
    /**
     * Used as a key as it stands; it is not the "$ne" operator.
     */
    public static final String NOT_EQUAL = "$!=";

    public static final String ALL = "$all";
    public static final String NOT = "$not";
    public static final String EXISTS = "$exists";
    public static final String MOD = "$mod";
    public static final String SIZE = "$size";
    public static final String WHERE = "$where";
    public static final String UNSET = "$unset";

    /**
     * When true, drops the collection and rebuilds its indexes; when false, removes every document
     * and leaves the indexes.
     */
    public void clear(boolean quickClear);

    public void insert(Map<String, Object> params);

    public void insert(Object param) throws Exception;

    public void insert(List<Map<String, Object>> params);

    public void update(Map<String, Object> cond, Map<String, Object> params);

    /**
     * Copies the bean's properties into a map before running a $set update.
     */
    public void update(Map<String, Object> cond, Object obj, boolean upsert, boolean multi) throws Exception;

    public void update(Map<String, Object> cond, Map<String, Object> obj, boolean upsert, boolean multi);

    public void unset(Map<String, Object> cond, Map<String, Object> unsetVal, boolean upsert, boolean multi);

    public void delete(Map<String, Object> cond);

    /**
     * @param cond
     * @param cls
     * @return null if not found
     */
    public <T> T findOneToEntity(Map<String, Object> cond, Class<T> cls) throws Exception;

    /**
     * @return null if not found
     */
    public Map<String, Object> findOne(Map<String, Object> cond);

    /**
     * @return null if not found
     */
    public Map<String, Object> findOne(Map<String, Object> cond, List<String> returnedFields);

    /**
     * @return null if not found
     */
    public Map<String, Object> findOne(Map<String, Object> cond, Map<String, Object> sort);

    /**
     * @return empty list if not found
     */
    public List<Map<String, Object>> findAll();

    /**
     * @param pageSize if not positive, get all records of the cond
     * @return empty list if not found
     */
    public List<Map<String, Object>> findList(Map<String, Object> cond, Map<String, Object> sort, int start, int size);

    /**
     * @param pageSize if not positive, get all records of the cond
     * @return empty list if not found
     */
    public List<Map<String, Object>> findList(Map<String, Object> cond, List<String> returnedFields, Map<String, Object> sort, int start, int size);

    /**
     * use to match DBCollection.group()
     */
    public List<Map<String, Object>> findByGroup(Map<String, Object> key, Map<String, Object> cond, Map<String, Object> initial, String reduce);

    /**
     * use to match DBCollection.group()
     */
    public List<Map<String, Object>> findByGroup(Map<String, Object> key, Map<String, Object> cond, Map<String, Object> initial, String reduce, String finalize);

    /**
     * use to match DBCollection.group()
     */
    public DBObject findByGroup(DBObject key, DBObject cond, DBObject initial, String reduce, String finalize);

    /**
     * Returned as int, so very large counts must fit in that range.
     */
    public int getCount(Map<String, Object> cond);

    /**
     * Takes the next value from a shared counter kept per collection name.
     */
    public long getAutoId(String colName) throws Exception;

    public void ensureIndex(DBObject keys);

    public Set<String> getCollectionNames();

    public List<String> getDatabaseNames();

    public DB getDb();

    public DBCollection getCol();
}
