/*
 * Abstract base for handlers whose handled type is Command; it adds no members.
 */
package com.zw.zcf.command.handler;

import com.zw.zcf.command.Command;
import com.zw.zcf.handler.IHandler;

public abstract class AbstractCommandHandler implements IHandler<Command> {
}
