package com.zw.zcf.monitor.outputer;

import com.zw.zcf.monitor.IMonitor;

import java.util.List;
import java.util.Map;

/**
 * 监控输出器接口
 * 
 */
public interface IOutputer {
    
    /**
     * 输出监控数据
     */
    void output(List<IMonitor> monitors, Map<String, String> monitorStats);
}
