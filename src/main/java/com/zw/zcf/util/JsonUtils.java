/*
 * Converts objects to and from JSON text with one shared Jackson ObjectMapper. A failure is logged
 * and gives null instead of throwing.
 */
package com.zw.zcf.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.log4j.Logger;

public class JsonUtils {

	private static Logger logger = Logger.getLogger(JsonUtils.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJSON(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception e) {
			// This path is logged as an error, which counts in LogUtils.errorCounter. A failed toT
			// is only a warning.
			LogUtils.error(logger, e, "JsonUtils toJSON error: {0}", obj);
			return null;
		}
	}

	/**
	 * Null when the text does not decode to the class.
	 */
	public static <T> T toT(String json, Class<T> cls) {
		try {
			return MAPPER.readValue(json, cls);
		} catch (Exception e) {
			LogUtils.warn(logger, "JsonUtils toT error: {0}, json: {1}", e.getMessage(), json);
			return null;
		}
	}
}
