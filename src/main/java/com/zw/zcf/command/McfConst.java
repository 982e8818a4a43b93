/*
 * Holds the framework's shared string constants: the template RedisCommandClient fills for
 * command-queue key names, the sync/async and logging option names, a success marker, and the
 * short request parameter names for method, source and thread.
 */
package com.zw.zcf.command;

/**
 * mcf相关常量
 */
public interface McfConst {
    public static final String CMDQ_KEY_TEMPLATE = "_cmdq_{0}_{1}";
    // 命令模式(同/异步)
    public static final String PARAM_COMMAND_SYNC = "sync";
    public static final String PARAM_COMMAND_ASYNC = "async";
    // 是否打印请求响应日志
    public static final String PARAM_COMMAND_LOG_INFO = "log_info";
    public static final String PARAM_COMMAND_LOG_WARN = "log_warn";
    public static final String PARAM_SUCCESS = "success";
    // 请求相关参数
    public static final String PARAM_CMD_METHOD = "m";
    public static final String PARAM_CMD_SOURCE = "s";
    public static final String PARAM_CMD_THREAD = "t";
}
