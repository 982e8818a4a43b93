/*
 * Answers every command the same way: it prints the command as JSON, then attaches a success
 * Response carrying the monitor's current values under "result" and a fixed serverCode.
 */
package com.zw.test;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.handler.AbstractCommandHandler;
import com.zw.zcf.monitor.ZMonitor;

public class GroupHandler extends AbstractCommandHandler {

	public void list(Command cmd) {
		System.out.println(cmd.toJSON());
		Response response = new Response();
		response.addValue("result", ZMonitor.getValues());
		response.addValue("serverCode", "lang");
		response.setResponseString("success");
		cmd.setResponse(response);
	}

	@Override
	public boolean handle(Command command) {
		list(command);
		return true;
	}

}
