/*
 * Gzip-compresses UTF-8 text and restores it. An IOException, such as input that is not gzip data,
 * is rethrown as an UncheckedIOException.
 */
package com.zw.zcf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of UTF-8 text; unzip(zip(s)) gives s back.
 */
public class CompressUtils {

	public static byte[] zip(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream closes when this try block ends, which writes the gzip trailer. The bytes are
		// therefore read from out only after that.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	public static String unzip(byte[] bytes) {
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
