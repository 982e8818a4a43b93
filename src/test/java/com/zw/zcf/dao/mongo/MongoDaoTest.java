package com.zw.zcf.dao.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.ReadPreference;
import com.zw.zcf.dao.mongo.factory.MongoDaoFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Job 12: the MongoDB daos, against the stand-in that .ci/run starts on 127.0.0.1:27017.
 */
public class MongoDaoTest {

	static final String HOST = "127.0.0.1:27017";
	static final String USER = "zcf";
	static final String PASSWORD = "zcfpass";

	public static class Item {
		private String name;
		private int n;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getN() {
			return n;
		}

		public void setN(int n) {
			this.n = n;
		}
	}

	/**
	 * Builds a map from alternating key/value arguments, so map("name", "a", "n", 1) gives
	 * {name=a, n=1}; each key must be a String, and an odd count fails on the missing last value.
	 */
	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Clearing before returning makes each test start from an empty collection;
	 * clearKeepsIndexesEitherWay shows that both forms of clear keep the indexes.
	 */
	static IMongoDao emptyDao(String col) {
		IMongoDao dao = MongoDaoFactory.getSimpleMongoDao(HOST, "zcftest", col, USER, PASSWORD);
		dao.clear(false);
		return dao;
	}

	@Test
	public void factoryDaoRoundTrip() throws Exception {
		IMongoDao dao = emptyDao("items");
		Item bean = new Item();
		bean.setName("bean");
		bean.setN(7);
		dao.insert(bean);
		dao.insert(map("name", "a", "n", 1));
		dao.insert(Arrays.asList(map("name", "b", "n", 2), map("name", "c", "n", 3)));
		// Four documents: the bean, the single map and the two from the list; a null query counts
		// the whole collection.
		assertEquals(4, dao.getCount(null));
		assertEquals(7, dao.findOneToEntity(map("name", "bean"), Item.class).getN());
		bean.setN(8);
		dao.update(map("name", "bean"), bean, false, false);
		assertEquals(8, dao.findOneToEntity(map("name", "bean"), Item.class).getN());

		// Only n is changed, not the whole document: the document keeps its name, which the
		// findOne at the unset below relies on.
		dao.update(map("name", "a"), map("n", 10));
		// With the third flag set, the missing "z" document is created with n 20.
		dao.update(map("name", "z"), map("n", 20), true, false);
		// With the fourth flag set, every match is updated: n >= 2 holds for bean (8), a (10), b
		// (2), c (3) and z (20), which gives the five at the count below; z still has n 20, so the
		// field is added rather than the document replaced.
		dao.update(map("n", map(IMongoDao.GT_EQUAL, 2)), map("big", true), false, true);
		assertEquals(20, dao.findOne(map("name", "z")).get("n"));
		assertEquals(5, dao.getCount(map("big", true)));
		dao.unset(map("name", "a"), map("big", 1), false, false);
		assertFalse(dao.findOne(map("name", "a")).containsKey("big"));

		// Removing z leaves the four documents inserted first, as findAll confirms.
		dao.delete(map("name", "z"));
		assertNull(dao.findOne(map("name", "z")));
		assertEquals(4, dao.findAll().size());
		assertTrue(dao.getCollectionNames().contains("items"));
		assertTrue(dao.getDatabaseNames().contains("zcftest"));

		// the replica set daos: by read preference without a password, and authenticated
		IMongoDao replica = MongoDaoFactory.getMongoDao(HOST, "zcftest", "items", ReadPreference.primary());
		assertEquals(4, replica.getCount(null));
		assertNull(dao.findOneToEntity(map("name", "none"), Item.class));
		assertNull(replica.findOneToEntity(map("name", "none"), Item.class));
		// The same server is listed twice in a comma-separated host list, and that dao still sees
		// the four documents.
		assertEquals(4, MongoDaoFactory.getMongoDao(HOST + ",127.0.0.1:27017", "zcftest", "items", USER, PASSWORD).getCount(null));
		// other credentials get a dao of their own; authenticate's refusal is ignored by the dao,
		// which still works unauthenticated
		IMongoDao wrong = MongoDaoFactory.getSimpleMongoDao(HOST, "zcftest", "items", USER, "wrong");
		assertFalse(wrong.getDb().getMongo().getDB("admin").isAuthenticated());
		assertEquals(4, wrong.findAll().size());
	}

	@Test
	public void findListPagesSortsAndProjects() {
		IMongoDao dao = emptyDao("pages");
		// The values are inserted out of order, so only the sort puts them in order.
		for (int n : new int[]{4, 1, 3, 0, 2}) {
			dao.insert(map("n", n, "odd", n % 2 == 1));
		}
		Map<String, Object> byN = map("n", 1);
		// With ascending n over 0..4, the arguments 2 and 2 return the documents with n 2 and 3.
		List<Map<String, Object>> page = dao.findList(map(), byN, 2, 2);
		assertEquals(Arrays.asList(2, 3), Arrays.asList(page.get(0).get("n"), page.get(1).get("n")));
		// Zeros for both paging arguments return all five documents.
		assertEquals(5, dao.findList(map(), byN, 0, 0).size());
		Map<String, Object> fields = dao.findList(map(), Collections.singletonList("n"), byN, 0, 1).get(0);
		// The projection to ["n"] leaves only n, and no _id, in the returned map.
		assertEquals(map("n", 0), fields);
		// A sort of -1 on n makes the first document found the one with the largest value, 4.
		assertEquals(4, dao.findOne(map(), map("n", -1)).get("n"));
		assertEquals(map("odd", true), dao.findOne(map("n", 1), Collections.singletonList("odd")));
	}

	@Test
	public void groupSumsPerKeyAndFinalizes() {
		IMongoDao dao = emptyDao("sales");
		dao.insert(Arrays.asList(map("shop", "x", "amount", 5), map("shop", "x", "amount", 7), map("shop", "y", "amount", 1)));
		String reduce = "function(doc, prev) { prev.total += doc.amount; prev.count++; }";
		// The condition amount > 1 drops the y sale of 1, leaving one group, x, with total 5 + 7 =
		// 12, which comes back as a number and is compared as a double.
		List<Map<String, Object>> groups = dao.findByGroup(map("shop", 1), map("amount", map(IMongoDao.GT, 1)), map("total", 0, "count", 0), reduce);
		assertEquals(1, groups.size());
		assertEquals("x", groups.get(0).get("shop"));
		assertEquals(12.0, ((Number) groups.get(0).get("total")).doubleValue(), 0);

		// With no condition both shops group, and the finalize function adds mean: x gives 12 / 2
		// = 6 and y gives 1 / 1 = 1.
		groups = dao.findByGroup(map("shop", 1), null, map("total", 0, "count", 0), reduce,
				"function(out) { out.mean = out.total / out.count; }");
		assertEquals(2, groups.size());
		for (Map<String, Object> group : groups) {
			assertEquals(group.get("shop").equals("x") ? 6.0 : 1.0, ((Number) group.get("mean")).doubleValue(), 0);
		}
	}

	@Test
	public void autoIdCountsPerNameFromTwo() throws Exception {
		IMongoDao dao = emptyDao("ids_owner");
		// Empties the "ids" collection that holds the counters, so the expected values below start
		// afresh.
		dao.getDb().getCollection("ids").remove(new BasicDBObject());
		// The first id for a name is 2 and the next is 3; each name has its own counter, so "b"
		// starts again at 2.
		assertEquals(2, dao.getAutoId("a"));
		assertEquals(3, dao.getAutoId("a"));
		assertEquals(2, dao.getAutoId("b"));
	}

	@Test
	public void clearKeepsIndexesEitherWay() {
		IMongoDao dao = emptyDao("cleared");
		dao.ensureIndex(new BasicDBObject("n", 1));
		dao.insert(map("n", 1));
		int indexes = dao.getCol().getIndexInfo().size();
		// Two indexes: the default _id index plus the one on n.
		assertEquals(2, indexes);

		dao.clear(false);
		assertEquals(0, dao.getCount(null));
		assertEquals(indexes, dao.getCol().getIndexInfo().size());

		dao.insert(map("n", 2));
		dao.clear(true);
		assertEquals(0, dao.getCount(null));
		assertEquals(indexes, dao.getCol().getIndexInfo().size());
	}
}
