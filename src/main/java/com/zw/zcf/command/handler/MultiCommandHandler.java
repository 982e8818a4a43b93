/*
 * Dispatches each command by reflection to one method of the concrete handler class, turning any
 * failure into a logged false result.
 */
package com.zw.zcf.command.handler;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.McfConst;
import com.zw.zcf.util.LogUtils;

import org.apache.log4j.Logger;

/**
 * Runs the subclass's public method that the command's "m" param names, with the command.
 */
public abstract class MultiCommandHandler extends AbstractCommandHandler {

	private static Logger logger = Logger.getLogger(MultiCommandHandler.class);

	@Override
	public boolean handle(Command cmd) {
		String method = cmd.getStringParam(McfConst.PARAM_CMD_METHOD);
		try {
			// getDeclaredMethod sees only methods declared on the concrete class itself and needs
			// exactly one Command parameter; a missing method param gives a null name and throws,
			// landing in the catch. The invoked method's return value is ignored, so true means
			// only that it ran without throwing.
			getClass().getDeclaredMethod(method, Command.class).invoke(this, cmd);
			return true;
		} catch (Exception e) {
			LogUtils.error(logger, e, "{0}.{1} failed, cmd: {2}", getClass().getSimpleName(), method, cmd);
			return false;
		}
	}
}
