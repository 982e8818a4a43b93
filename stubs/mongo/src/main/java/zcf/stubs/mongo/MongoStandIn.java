package zcf.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import de.bwaldvogel.mongo.wire.message.MongoQuery;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * A MongoDB stand-in for zcf's tests and runs; it is not a MongoDB.
 * <p>It serves mongo-java-server's in-memory backend on 127.0.0.1 and adds only what zcf's mongo
 * DAOs need with driver 2.14.3 and the package lacks: SCRAM-SHA-1 for DB.authenticate, the group
 * command, the old name deleteIndexes, and cursor-free query replies.</p>
 * <p>Start: {@code java -cp CLASSPATH zcf.stubs.mongo.MongoStandIn PORT USER PASSWORD}</p>
 */
public class MongoStandIn extends MemoryBackend {

	private final ScramSha1 scram;

	MongoStandIn(String user, String password) {
		scram = new ScramSha1(user, password);
		// 3.6 still had group; any version from 3.0 on makes driver 2.14.3 pick SCRAM-SHA-1.
		version(ServerVersion.MONGO_3_6);
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		try {
			if (command.equalsIgnoreCase("saslStart")) {
				return scram.start(channel, query);
			} else if (command.equalsIgnoreCase("saslContinue")) {
				return scram.next(channel, query);
			} else if (command.equalsIgnoreCase("group")) {
				return GroupCommand.run(resolveDatabase(databaseName), (Document) query.get(command));
			} else if (command.equalsIgnoreCase("deleteIndexes")) {
				// The driver's dropIndexes sends the command under this old name.
				Document renamed = new Document("dropIndexes", query.get(command));
				renamed.putAll(query);
				renamed.remove(command);
				return super.handleCommand(channel, databaseName, "dropIndexes", renamed);
			}
			return super.handleCommand(channel, databaseName, command, query);
		} catch (RuntimeException e) {
			// The package closes the connection when a command sent by OP_QUERY fails; a MongoDB
			// answers with ok: 0, which the driver turns into a CommandFailureException.
			Document error = new Document("ok", 0.0);
			error.put("errmsg", e instanceof MongoServerException me ? me.getMessageWithoutErrorCode() : String.valueOf(e));
			if (e instanceof MongoServerError se) {
				error.put("code", se.getCode());
				error.putIfNotNull("codeName", se.getCodeName());
			}
			return error;
		}
	}

	/**
	 * Answers a query in one reply without a cursor: driver 2.14.3 would fetch the rest with
	 * OP_GET_MORE or drop it with OP_KILL_CURSORS, and the package closes the connection on both.
	 * The driver applies a limit itself.
	 */
	@Override
	public QueryResult handleQuery(MongoQuery query) {
		QueryResult result = super.handleQuery(query);
		if (result.getCursorId() == 0) {
			return result;
		}
		// Unlike a MongoDB, which sends a first batch with a cursor for the rest, this sends every
		// matching document in one reply.
		List<Document> documents = new ArrayList<>(result.collectDocuments());
		documents.addAll(getCursorRegistry().getCursor(result.getCursorId()).takeDocuments(Integer.MAX_VALUE));
		getCursorRegistry().remove(result.getCursorId());
		return new QueryResult(documents);
	}

	@Override
	public void handleClose(Channel channel) {
		scram.forget(channel);
		super.handleClose(channel);
	}

	/**
	 * Listens on 127.0.0.1:PORT until the process is stopped.
	 */
	public static void main(String[] args) throws InterruptedException {
		if (args.length != 3) {
			System.err.println("usage: MongoStandIn <port> <user> <password>");
			System.exit(2);
		}
		MongoServer server = new MongoServer(new MongoStandIn(args[1], args[2]));
		server.bind("127.0.0.1", Integer.parseInt(args[0]));
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}
