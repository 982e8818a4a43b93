/*
 * Answers monitor, start and stop commands: monitor returns the ZMonitor values under "result".
 * Start and stop set the shared static flag, then start or stop every registered QueueServer that
 * is not already in that state. Their reply carries the flag value under "result": true after
 * start and false after stop.
 */
package com.zw.zcf.handler;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.handler.MultiCommandHandler;
import com.zw.zcf.monitor.ZMonitor;
import com.zw.zcf.server.QueueServer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Description: 监控
 */
public class MonitorHandler extends MultiCommandHandler{
    public static AtomicBoolean flag = new AtomicBoolean(true);
    /**
     * Static, so servers registered through addQueueServer are shared by all instances, and the
     * copy-on-write set lets start and stop iterate while servers are being added.
     */
    private static final Set<QueueServer> queueServers = new CopyOnWriteArraySet<>();
    public void monitor(Command cmd){
        Response response = new Response();
        response.addValue("result", ZMonitor.getValues());
        cmd.setResponse(response);
    }
    public void start(Command cmd){
        System.out.println(cmd.toJSON());
        Response response = new Response();
        flag.set(true);
        response.addValue("result", Boolean.valueOf(flag.get()));
        startQueueServer();
        cmd.setResponse(response);
    }

    public void stop(Command cmd){
        System.out.println(cmd.toJSON());
        Response response = new Response();
        flag.set(false);
        response.addValue("result", Boolean.valueOf(flag.get()));

        stopQueueServer();
        // The response is set only after all servers have been stopped.
        cmd.setResponse(response);
    }

    private void startQueueServer() {
        for (QueueServer queueServer : queueServers) {
            if (!queueServer.isRunning()) {
                queueServer.start();
            }
        }
    }

    private void stopQueueServer() {
        for (QueueServer queueServer : queueServers) {
            if (queueServer.isRunning()) {
                queueServer.stop();
            }
        }
    }

    public static void addQueueServer(QueueServer queueServer) {
        queueServers.add(queueServer);
    }
}
