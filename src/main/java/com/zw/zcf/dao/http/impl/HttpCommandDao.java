/*
 * Sends HTTP requests through an HttpClientUtils instance sized by corePoolSize, and acts as a
 * node identified by an optional host and port. ping, equals and hashCode depend only on hostPort.
 * So two DAOs with the same address compare equal, and so do two DAOs that both lack one.
 */
package com.zw.zcf.dao.http.impl;

import com.zw.zcf.dao.http.IHttpCommandDao;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.HttpClientUtils;
import com.zw.zcf.util.LogUtils;

import org.apache.commons.httpclient.HttpException;
import org.apache.log4j.Logger;

public class HttpCommandDao implements IHttpCommandDao {

    private static final Logger LOG = Logger.getLogger(HttpCommandDao.class);
    private HttpClientUtils httpClientUtils;

    private HostPort hostPort;

    /**
     * Builds a DAO with no address, for which ping always reports success.
     */
    public HttpCommandDao(int corePoolSize) {
        this(corePoolSize, null);
    }

    public HttpCommandDao(int corePoolSize, HostPort hostPort) {
        // The client utility is obtained by pool size, and hostPort may be null.
        httpClientUtils = HttpClientUtils.instance(corePoolSize);
        this.hostPort = hostPort;
    }

    @Override
    public boolean ping() {
        try {
            // With no hostPort the check is skipped and ping returns true. Any exception from
            // HostPort.ping is logged and turns into false.
            if (hostPort != null) hostPort.ping();
            return true;
        } catch (Exception e) {
            LogUtils.error(LOG, "Unavailable host found: {0}, ping error message: {1}", hostPort, e.getMessage());
            return false;
        }
    }

    @Override
    public String requestWithResponse(String url) {
        String resp = null;
        try {
            // Only HttpException is caught and logged, leaving resp null, so callers must handle a
            // null response. Runtime exceptions still reach the caller.
            resp = httpClientUtils.request(url);
        } catch (HttpException e) {
            LOG.error("http request fail ", e);
        }
        return resp;
    }

    @Override
    public String getHostPort() {
        // Formats the address as host, a colon, then port.
        return hostPort.getHost() + ":" + hostPort.getPort();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HttpCommandDao)) return false;

        HttpCommandDao that = (HttpCommandDao) o;

        // Equal when both hostPorts are equal or both are null; the HTTP client is ignored.
        if (hostPort != null ? !hostPort.equals(that.hostPort) : that.hostPort != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return hostPort != null ? hostPort.hashCode() : 0;
    }
}
