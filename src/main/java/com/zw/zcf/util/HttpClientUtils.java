/*
 * Wraps one commons-httpclient client over a multi-threaded connection pool. Each call of instance
 * builds a new pool, so callers keep the returned object and share it across threads.
 */
package com.zw.zcf.util;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * A pooled commons-httpclient that GETs urls.
 */
public class HttpClientUtils {

	private static final int TIMEOUT = 5000;

	private HttpClient httpClient;

	private HttpClientUtils(int poolSize) {
		MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = manager.getParams();
		// The per-host and total limits are both poolSize, so a single host can use the whole
		// pool.
		params.setDefaultMaxConnectionsPerHost(poolSize);
		params.setMaxTotalConnections(poolSize);
		// Connecting and each socket read both give up after 5 seconds.
		params.setConnectionTimeout(TIMEOUT);
		params.setSoTimeout(TIMEOUT);
		this.httpClient = new HttpClient(manager);
	}

	public static HttpClientUtils instance(int poolSize) {
		return new HttpClientUtils(poolSize);
	}

	/**
	 * The body of the url's answer; any failure, an answer other than 200 included, is thrown as
	 * an HttpException.
	 */
	public String request(String url) throws HttpException {
		GetMethod method = new GetMethod(url);
		try {
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				throw new HttpException("HTTP " + status + " from " + url);
			}
			return method.getResponseBodyAsString();
		} catch (HttpException e) {
			throw e;
		} catch (IOException e) {
			throw new HttpException("request fail: " + url, e);
		} finally {
			// The connection goes back to the pool on every path. Without this, requests would
			// block once poolSize connections were taken.
			method.releaseConnection();
		}
	}
}
