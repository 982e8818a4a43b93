/*
 * Maps a non-blank key to an unsigned 32-bit hash using the method of the chosen constant,
 * encoding the key in UTF-8 first. The MD5 digest used by the ketama variant is kept per thread
 * and reused.
 */
package com.zw.zcf.manager.hash;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public enum HashAlgorithm {
	/**
	 * Native hash (String.hashCode()).
	 */
	NATIVE_HASH,
	/**
	 * CRC32 hash.
	 */
	CRC32_HASH,
	/**
	 * consistent Hash
	 */
	KETAMA_HASH,
	/**
	 * mod
	 */
	MOD;

	public static String CHARSET = "utf-8";

	private static ThreadLocal<MessageDigest> md5Local = new ThreadLocal<MessageDigest>();

	public long hash(final String k) {
		long rv = 0;
		switch (this) {
		case NATIVE_HASH:
			rv = k.hashCode();
			break;
		case CRC32_HASH:
			CRC32 crc32 = new CRC32();
			crc32.update(getBytes(k));
			// Keeps bits 16 to 30 of the CRC, so results lie in 0..32767; for example, a CRC of
			// 0xABCD1234 shifts to 0xABCD and masks to 0x2BCD.
			rv = (crc32.getValue() >> 16) & 0x7fff;
			break;
		case KETAMA_HASH:
			byte[] bKey = computeMd5(k);
			// Reads the first four digest bytes as a little-endian int, with byte 0 lowest.
			rv = ((long) (bKey[3] & 0xFF) << 24)
					| ((long) (bKey[2] & 0xFF) << 16)
					| ((long) (bKey[1] & 0xFF) << 8) | (bKey[0] & 0xFF);
			break;
		default:
			assert false;
		}
		// Makes the result unsigned; a native hashCode of -1 becomes 4294967295.
		return rv & 0xffffffffL; /* Truncate to 32-bits */
	}

	/**
	 * Compute the MD5 of the given key.
	 */
	public static byte[] computeMd5(String k) {
		// MessageDigest holds internal state, so each thread gets its own instance and resets it
		// before every use.
		MessageDigest md5 = md5Local.get();
		if (md5 == null) {
			try {
				md5 = MessageDigest.getInstance("MD5");
				md5Local.set(md5);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("MD5 not supported", e);
			}
		}
		md5.reset();
		md5.update(getBytes(k));
		return md5.digest();
	}

	private final static byte[] getBytes(final String k) {
		if (k == null || k.length() == 0)
			throw new IllegalArgumentException("Key must not be blank");
		byte[] bytes;
		try {
			bytes = k.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return bytes;
	}
}
