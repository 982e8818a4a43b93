/*
 * Plain mutable holder for a thread count (0 unless set), a Redis key and a command executor, with
 * no validation, so unset values read back as null.
 */
package com.zw.zcf.server;

import com.zw.zcf.command.executor.ICommandExecutor;

public class ServerConfig {
	private int threadNum = 0;
	private String redisKey;
	private ICommandExecutor executor;

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public String getRedisKey() {
		return redisKey;
	}

	public void setRedisKey(String redisKey) {
		this.redisKey = redisKey;
	}

	public ICommandExecutor getExecutor() {
		return executor;
	}

	public void setExecutor(ICommandExecutor executor) {
		this.executor = executor;
	}
}
