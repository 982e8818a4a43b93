package zcf.stubs.mongo;

import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the MongoDB stand-in (see MongoStandIn), not a MongoDB.
 * <p>Server side of SCRAM-SHA-1 (RFC 5802, saslStart/saslContinue) for the one user given at start.
 * <p>As in MongoDB, the SCRAM password is the hex MD5 of "user:mongo:password".</p>
 */
class ScramSha1 {

	/**
	 * The iteration count is fixed here, while MongoDB reads it from its configurable
	 * scramIterationCount parameter, whose default for SCRAM-SHA-1 is also 10000.
	 */
	private static final int ITERATIONS = 10000;

	private final SecureRandom random = new SecureRandom();
	private final String user;
	private final byte[] salt = new byte[16];
	private final byte[] storedKey;
	private final byte[] serverKey;

	/**
	 * Per connection: {auth message so far, nonce}; empty once the proof was accepted.
	 */
	private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

	ScramSha1(String user, String password) {
		this.user = user;
		// A new random salt is drawn for each instance, so the keys last only as long as this
		// object, whereas MongoDB stores each user's salt and keys with the user and keeps them
		// across restarts.
		random.nextBytes(salt);
		char[] mongoPassword = HexFormat.of().formatHex(digest("MD5", utf8(user + ":mongo:" + password))).toCharArray();
		try {
			byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(mongoPassword, salt, ITERATIONS, 160)).getEncoded();
			storedKey = digest("SHA-1", hmac(salted, "Client Key"));
			serverKey = hmac(salted, "Server Key");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * saslStart: takes "n,,n=USER,r=CLIENTNONCE", answers "r=NONCE,s=SALT,i=ITERATIONS".
	 */
	Document start(Channel channel, Document cmd) {
		String first = payload(cmd);
		Map<String, String> fields = parse(first);
		String name = fields.getOrDefault("n", "").replace("=2C", ",").replace("=3D", "=");
		if (!"SCRAM-SHA-1".equals(cmd.get("mechanism")) || !first.startsWith("n,,") || !user.equals(name)
				|| fields.get("r") == null) {
			throw failed();
		}
		byte[] ours = new byte[24];
		random.nextBytes(ours);
		String nonce = fields.get("r") + base64(ours);
		String serverFirst = "r=" + nonce + ",s=" + base64(salt) + ",i=" + ITERATIONS;
		conversations.put(channel, new String[] { first.substring(3) + "," + serverFirst, nonce });
		return reply(false, serverFirst);
	}

	/**
	 * saslContinue: checks the client proof and answers the server signature; then ends.
	 */
	Document next(Channel channel, Document cmd) {
		String[] conversation = conversations.remove(channel);
		if (conversation == null) {
			throw failed();
		} else if (conversation.length == 0) {
			return reply(true, "");
		}
		String last = payload(cmd);
		Map<String, String> fields = parse(last);
		int proofAt = last.lastIndexOf(",p=");
		if (proofAt < 0 || !"biws".equals(fields.get("c")) || !conversation[1].equals(fields.get("r"))) {
			throw failed();
		}
		String authMessage = conversation[0] + "," + last.substring(0, proofAt);
		byte[] clientKey = hmac(storedKey, authMessage);
		byte[] proof = Base64.getDecoder().decode(fields.get("p"));
		for (int i = 0; i < proof.length && i < clientKey.length; i++) {
			clientKey[i] ^= proof[i];
		}
		if (proof.length != clientKey.length || !MessageDigest.isEqual(digest("SHA-1", clientKey), storedKey)) {
			throw failed();
		}
		conversations.put(channel, new String[0]);
		return reply(false, "v=" + base64(hmac(serverKey, authMessage)));
	}

	void forget(Channel channel) {
		conversations.remove(channel);
	}

	private static MongoServerError failed() {
		return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
	}

	private static Document reply(boolean done, String payload) {
		Document reply = new Document("conversationId", 1);
		reply.put("done", done);
		reply.put("payload", new BinData(utf8(payload)));
		reply.put("ok", 1.0);
		return reply;
	}

	private static String payload(Document cmd) {
		return cmd.get("payload") instanceof BinData bin ? new String(bin.getData(), StandardCharsets.UTF_8) : "";
	}

	private static Map<String, String> parse(String message) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : message.split(",")) {
			String[] kv = pair.split("=", 2);
			fields.put(kv[0], kv.length == 2 ? kv[1] : "");
		}
		return fields;
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(utf8(message));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
