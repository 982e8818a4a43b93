/*
 * Writes one tab-separated line of monitor values to the given log4j logger on each call, and
 * every tenth call first writes a header with the current date, the LAN address from IpUtils and
 * the fixed title row. Values follow monitor order, then each monitor's stat titles, and the
 * current time is appended last.
 */
package com.zw.zcf.monitor.outputer;

import com.zw.zcf.monitor.IMonitor;
import com.zw.zcf.util.IpUtils;
import com.zw.zcf.util.NumberUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 基础监控输出器, 将监控数据打印到日志文件
 *
 * 
 */
public class LogOutput implements IOutputer {

    private String titles = "";

    private Logger logger;

    private long count = 0;

    public LogOutput(Logger logger, String title) {
        this.titles = title;
        this.logger = logger;
    }

    @Override
    public void output(List<IMonitor> monitors, Map<String, String> monitorStats) {
        // count starts at 0, so the header appears on calls 1, 11, 21 and so on.
        if (count % 10 == 0) {
            logger.info(new StringBuilder().append(new Date().toLocaleString()).append("  --  ")
                    .append(IpUtils.IP_LAN).toString());
            logger.info(titles);
        }

        StringBuffer stat = new StringBuffer();
        for (IMonitor monitor : monitors) {
            for (String title : monitor.getStatTitles()) {
                stat.append(NumberUtils.formatValue(monitorStats.get(title))).append("\t");
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(System.currentTimeMillis());
        stat.append(time);
        logger.info(stat.toString());

        count++;
    }

}
