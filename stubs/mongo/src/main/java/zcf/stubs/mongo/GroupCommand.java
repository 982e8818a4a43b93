/*
 * Runs the group command on the in-memory backend: matching documents are grouped by their key
 * fields, and each group's aggregate starts from initial and is reduced and finalized in Rhino.
 * Unlike MongoDB's group, it reads no $keyf, so groups come only from the key fields.
 */
package zcf.stubs.mongo;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.Missing;
import de.bwaldvogel.mongo.backend.Utils;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Part of the MongoDB stand-in (see MongoStandIn), not a MongoDB.
 * <p>MongoDB's legacy group command: {group: {ns, key, cond, $reduce, initial, finalize}}.
 * <p>The backend selects the documents; $reduce and finalize run in Rhino.</p>
 */
final class GroupCommand {

	private GroupCommand() {
	}

	static Document run(MongoDatabase database, Document spec) {
		Document key = document(spec.get("key"));
		Document initial = document(spec.get("initial"));
		MongoCollection<?> collection = database.resolveCollection((String) spec.get("ns"), false);
		Map<Document, Scriptable> groups = new LinkedHashMap<>();
		List<Object> retval = new ArrayList<>();
		int count = 0;
		try (Context cx = Context.enter()) {
			// Interpreted, so that each command loads no new classes.
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(Context.VERSION_ES6);
			Scriptable scope = cx.initStandardObjects();
			Function reduce = function(cx, scope, spec.get("$reduce"));
			Function finish = function(cx, scope, spec.get("finalize"));
			if (reduce == null) {
				throw new MongoServerError(2, "BadValue", "group needs $reduce");
			}
			// $query keeps a cond with a field named "query" from being read as a wrapper.
			Iterable<Document> docs = collection == null ? List.of()
					: collection.handleQuery(new Document("$query", document(spec.get("cond"))));
			for (Document doc : docs) {
				count++;
				Document group = new Document();
				for (String field : key.keySet()) {
					Object value = Utils.getSubdocumentValue(doc, field);
					group.put(field, value instanceof Missing ? null : value);
				}
				Scriptable aggregate = groups.get(group);
				// Groups have no cap here, unlike MongoDB's group, which fails once a command
				// passes 20,000 unique keys.
				if (aggregate == null) {
					Document start = new Document(group);
					initial.forEach(start::putIfAbsent);
					aggregate = (Scriptable) toJs(cx, scope, start);
					groups.put(group, aggregate);
				}
				reduce.call(cx, scope, scope, new Object[] { toJs(cx, scope, doc), aggregate });
			}
			for (Scriptable aggregate : groups.values()) {
				// A finalize may change the aggregate in place or return a new object.
				Object result = finish == null ? null : finish.call(cx, scope, scope, new Object[] { aggregate });
				retval.add(toJava(result instanceof Scriptable ? result : aggregate));
			}
		} catch (RhinoException e) {
			throw new MongoServerError(139, "JSInterpreterFailure", e.getMessage());
		}
		Document response = new Document("retval", retval);
		response.put("count", count);
		response.put("keys", groups.size());
		response.put("ok", 1.0);
		return response;
	}

	private static Document document(Object value) {
		return value instanceof Document doc ? doc : new Document();
	}

	/**
	 * Compiles a function given as source; null for none or an empty string.
	 */
	private static Function function(Context cx, Scriptable scope, Object source) {
		if (!(source instanceof String code) || code.isBlank()) {
			return null;
		}
		if (cx.evaluateString(scope, "(" + code + ")", "group", 1, null) instanceof Function function) {
			return function;
		}
		throw new MongoServerError(2, "BadValue", "not a function: " + code);
	}

	private static Object toJs(Context cx, Scriptable scope, Object value) {
		if (value instanceof Map<?, ?> map) {
			Scriptable object = cx.newObject(scope);
			map.forEach((k, v) -> ScriptableObject.putProperty(object, (String) k, toJs(cx, scope, v)));
			return object;
		} else if (value instanceof Collection<?> list) {
			return cx.newArray(scope, list.stream().map(v -> toJs(cx, scope, v)).toArray());
		} else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		return Context.javaToJS(value, scope);
	}

	private static Object toJava(Object value) {
		if (value == Scriptable.NOT_FOUND || Undefined.isUndefined(value)) {
			return null;
		} else if (value instanceof Wrapper wrapper) {
			return wrapper.unwrap();
		} else if (value instanceof NativeArray array) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.getLength(); i++) {
				list.add(toJava(array.get(i, array)));
			}
			return list;
		} else if (value instanceof Scriptable object) {
			Document doc = new Document();
			for (Object id : object.getIds()) {
				doc.put(id.toString(), toJava(id instanceof Integer i ? object.get(i, object) : object.get((String) id, object)));
			}
			return doc;
		}
		return value instanceof CharSequence text ? text.toString() : value;
	}
}
