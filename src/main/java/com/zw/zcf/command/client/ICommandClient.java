package com.zw.zcf.command.client;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;

/**
 * 命令客户端.
 */
public interface ICommandClient {

    /**
     * 发送Command
     * @param command Command
     * @return sendCommandWithResponse执行Response
     */
    public Response sendCommandWithResponse(Command command);

    /**
     * 发送Command
     */
    public boolean sendCommand(Command command);

    /**
     * 根据Key发送Command
     */
    public boolean sendHashCommand(String key, Command command);

    /**
     * 根据Key获取会话服务器
     * @return 服务器ip和端口，ip:port
     */
    public String getSessionHostByKey(String key);

    /**
     * 销毁相关资源
     */
    public void destroyClient();
}
