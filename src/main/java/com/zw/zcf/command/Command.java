package com.zw.zcf.command;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zw.zcf.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A command: an action and its params, carried as JSON. It is async until sync() is called;
 * neither that mode nor the response travels with the JSON.
 */
public class Command {

	private String action;
	/**
	 * Starts empty, so getStringParam and setParam work after any constructor.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private boolean sync;
	private Response response;

	/**
	 * For JSON decoding.
	 */
	public Command() {
	}

	/**
	 * The creating thread becomes the command's thread, which its hashCode follows.
	 */
	public Command(String action) {
		this.action = action;
		// The thread id as text; hashCode reads this param, so commands made on one thread hash
		// alike.
		setThread(String.valueOf(Thread.currentThread().getId()));
	}

	/**
	 * method is the handler method a MultiCommandHandler runs.
	 */
	public Command(String action, String method) {
		this(action);
		setParam(McfConst.PARAM_CMD_METHOD, method);
	}

	public static Command parse(String json) {
		return JsonUtils.toT(json, Command.class);
	}

	public String toJSON() {
		return JsonUtils.toJSON(this);
	}

	public String getAction() {
		return action;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * The param as text, or null when absent.
	 */
	public String getStringParam(String name) {
		Object value = params.get(name);
		// Non-string values come back through toString, e.g. the Integer 5 gives "5".
		return value == null ? null : value.toString();
	}

	public Command setParam(String name, Object value) {
		params.put(name, value);
		return this;
	}

	public Command setSource(String source) {
		return setParam(McfConst.PARAM_CMD_SOURCE, source);
	}

	public Command setThread(String thread) {
		return setParam(McfConst.PARAM_CMD_THREAD, thread);
	}

	public Command sync() {
		this.sync = true;
		return this;
	}

	@JsonIgnore
	public boolean isSync() {
		return sync;
	}

	@JsonIgnore
	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	/**
	 * Follows the thread param, so one thread's commands share a queue and a worker; never
	 * negative, as callers index with it.
	 */
	@Override
	public int hashCode() {
		String thread = getStringParam(McfConst.PARAM_CMD_THREAD);
		// Masking the sign bit keeps even Integer.MIN_VALUE non-negative, e.g. -7 & MAX_VALUE =
		// 2147483641; with no thread param the result is 0.
		return thread == null ? 0 : thread.hashCode() & Integer.MAX_VALUE;
	}

	@Override
	public String toString() {
		return toJSON();
	}
}
