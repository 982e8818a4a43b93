/*
 * Builds a command-dispatch process from plugin classes. Each plugin sets up its data source, then
 * contributes exact-action handlers, pattern-matched handlers and monitors. These are gathered
 * into one command executor and one monitor manager, and the server and monitors can only be
 * started once start() has filled those shared fields.
 */
package com.zw.zcf.main;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.executor.ICommandExecutor;
import com.zw.zcf.command.executor.SimpleCommandExecutor;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.handler.IHandler;
import com.zw.zcf.monitor.IMonitor;
import com.zw.zcf.monitor.MonitorManager;
import com.zw.zcf.monitor.ZMonitor;
import com.zw.zcf.plugin.IPlugin;
import com.zw.zcf.server.McfServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Bootstrap {

	private List<IPlugin> plugins = new ArrayList<IPlugin>();
	private ICommandExecutor executor;
	private MonitorManager monitorManager;

	/**
	 * Must run before executor or monitorManager is used, since both are null until here. Plugins
	 * are set up one at a time in list order, and each finishes its data source before its
	 * handlers and monitors are registered.
	 */
	public void start() throws Exception {
		/** step1. load redis configuration */
		RedisDaoFactory.loadPropertiesLazy("redis.properties");
		/** step2. do init */
		this.executor = new SimpleCommandExecutor();
		this.monitorManager = new MonitorManager("stats");
		for (IPlugin plugin : this.plugins) {
			plugin.initDataSource();

			Map<String, IHandler<Command>> handlers = plugin.initHandlers();
			for (String action : handlers.keySet())
				this.executor.registerHandler(action, handlers.get(action));

			Map<String, IHandler<Command>> regexHandlers = plugin
					.initRegexHandlers();
			for (String action : regexHandlers.keySet())
				this.executor.registerRegexHandler(action,
						regexHandlers.get(action));

			List<IMonitor> monitors = plugin.initMonitors();
			for (IMonitor monitor : monitors)
				this.monitorManager.registerMonitor(monitor);
		}
	}

	/**
	 * Starts the plugins whose class names are given, an McfServer over their handlers on the
	 * port -Dmcf.port (11311 by default), then the monitors they registered and ZMonitor.
	 */
	public static void main(String[] args) throws Exception {
		Bootstrap bootstrap = new Bootstrap();
		for (String pluginClass : args) {
			// Each name must resolve to a class with a no-argument constructor. A class that is
			// not an IPlugin fails here with ClassCastException, before any plugin is set up.
			bootstrap.plugins.add((IPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance());
		}
		bootstrap.start();
		new McfServer(Integer.getInteger("mcf.port", 11311), bootstrap.executor).start();
		bootstrap.monitorManager.start();
		ZMonitor.start();
	}

}
