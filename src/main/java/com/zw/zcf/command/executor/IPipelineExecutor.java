package com.zw.zcf.command.executor;

import com.zw.zcf.command.Response;

/**
 * 批量管道接口
 */
public interface IPipelineExecutor<Pipeline> {

    /**
     * 执行管道命令
     */
    public Response execute(Pipeline pipeline) throws Exception;

}
