/*
 * Holds a command's answer as a mutable map of named values plus one free-form string, both
 * serialized together through JsonUtils by toJSON, which toString also returns.
 */
package com.zw.zcf.command;

import com.zw.zcf.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A command's answer: named values and a response string, carried as JSON.
 */
public class Response {

	private Map<String, Object> values = new HashMap<String, Object>();
	private String responseString;

	/**
	 * Returns this so values can be chained; a repeated key replaces the earlier value.
	 */
	public Response addValue(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public String getResponseString() {
		return responseString;
	}

	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	public String toJSON() {
		return JsonUtils.toJSON(this);
	}

	@Override
	public String toString() {
		return toJSON();
	}
}
