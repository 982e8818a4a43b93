package com.zw.zcf.plugin;

import com.zw.zcf.command.Command;
import com.zw.zcf.handler.IHandler;
import com.zw.zcf.monitor.IMonitor;
import com.zw.zcf.monitor.alarm.AlarmInfo;

import java.util.List;
import java.util.Map;

/**
 * 插件定义接口
 *
 */
public interface IPlugin {

    /**
     * 初始化数据源(数据库、缓存)
     *
     * @return
     */
    boolean initDataSource();
    
    /**
     * 初始化Handler
     *
     * @return
     */
    Map<String, IHandler<Command>> initHandlers();
    
    /**
     * 初始化正则匹配Handler
     *
     * @return
     */
    Map<String, IHandler<Command>> initRegexHandlers();
    
    /**
     * 初始化监控项
     *
     * @return
     */
    List<IMonitor> initMonitors();
    
    /**
     * 初始化告警信息
     *
     * @return
     */
    List<AlarmInfo> initAlarmInfos();
    
}
