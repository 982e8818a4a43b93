/*
 * Turns memcached set and get calls into commands. set parses its data block as Command JSON and
 * runs it through the executor. get parses the key itself as Command JSON and returns the JSON
 * response as bytes. Failures are logged and reported as false or null.
 */
package com.zw.zcf.server;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.executor.ICommandExecutor;
import com.zw.zcf.util.JsonUtils;
import com.zw.zcf.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 主要实现了memcachedClient中set、get方法
 *
 *
 */
public class McfServer extends AbstractMemcachedServer implements IServer {
	private static Logger logger = Logger.getLogger(McfServer.class);
	/**
	 * Static, so it collects the port of every instance built in the JVM, in construction order.
	 */
	private static List<Integer> ports = new ArrayList<Integer>();
	private ICommandExecutor commandExecutor;
	
	public McfServer(int port, ICommandExecutor commandExecutor){
		super(port);
		this.commandExecutor = commandExecutor;
		ports.add(port);
	}

	@Override
	protected boolean onSet(String key, byte[] datablock) {
		try {
			// The bytes are decoded with the platform default charset.
			Command cmd = JsonUtils.toT(new String(datablock), Command.class);
			if(cmd == null) {
				LogUtils.error(logger, "McfServer onSet: Command json decode error! key: {0}", key);
				return false;
			}
			return getCommandExecutor().execute(cmd);
		} catch (Exception e) {
			LogUtils.error(logger, e, "MCFServer onSet error, key: {0}", key);
			return false;
		}
	}

	@Override
	protected byte[] onGet(String key) {
		try {
			Command cmd = JsonUtils.toT(key, Command.class);
			if(cmd == null) {
				LogUtils.error(logger, "McfServer onGet: Command json decode error! key: {0}", key);
				return null;
			}
			Response response = getCommandExecutor().executeWithResponse(cmd);
			return response.toJSON().getBytes();
		} catch (Exception e) {
			LogUtils.error(logger, e, "MCFServer onGet error, key: {0}", key);
			return null;
		}
	}

	public ICommandExecutor getCommandExecutor() {
		return commandExecutor;
	}

	public static List<Integer> getPorts() {
		return ports;
	}

	public static int getPort(int index) {
		// Returns 0 when no server was built; otherwise an index past the end throws. For example,
		// with ports 9000 and 9001, getPort(1) returns 9001 and getPort(2) throws.
		return ports.size() > 0 ? ports.get(index) : 0;
	}
}
