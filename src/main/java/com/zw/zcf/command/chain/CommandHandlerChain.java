/*
 * Runs a command through AbstractHandlerChain's stages: pre-handlers in order, then the main
 * handler registered for the command's action, then post-handlers. Only a false from the main
 * handler makes handle return false, and that also skips the post-handlers. A false from a pre- or
 * post-handler stops the chain but still returns true. An action with no handler goes straight to
 * the post-handlers.
 */
package com.zw.zcf.command.chain;

import com.zw.zcf.command.Command;
import com.zw.zcf.handler.AbstractHandlerChain;
import com.zw.zcf.handler.IHandler;

/**
 * 命令处理链
 */
public class CommandHandlerChain extends AbstractHandlerChain<Command> {

    @Override
    public boolean handle(Command cmd) {
        // 处理任务前置拦截器。
        for (IHandler<Command> preHandler : getPreHandlers()) {
            if (!preHandler.handle(cmd)) {
                return true;
            }
        }
        // 处理主任务。
        String action = cmd.getAction();
        IHandler<Command> handler = getHandlers().get(action);
        if (handler != null) {
            if (!handler.handle(cmd)) {
                return false;
            }
        }
        // 处理任务后置拦截器。
        for (IHandler<Command> postHandler : getPostHandlers()) {
            if (!postHandler.handle(cmd)) {
                return true;
            }
        }
        return true;
    }

}
