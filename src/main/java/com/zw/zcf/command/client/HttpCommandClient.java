package com.zw.zcf.command.client;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.dao.http.IHttpCommandDao;
import com.zw.zcf.dao.http.impl.HttpCommandDao;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.manager.hash.NodeHashLocator;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.RandomUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * http命令客户端.
 */
public class HttpCommandClient implements ICommandClient {

	private static final Logger LOG = Logger.getLogger(HttpCommandClient.class);

	public static final String RESP = "resp"; // 响应默认key
	public static final String HOST_PORT = "hp"; // host_port默认key
	public static final String HTTP_PREFIX = "http://"; // http前缀

	/**
	 * One DAO per configured host, keyed by HostPort.toString(); getHttpCommandDaoByKey looks up
	 * here with the locator's node string.
	 */
	private Map<String, IHttpCommandDao> httpCommandDaos = new HashMap<String, IHttpCommandDao>();
	private static final IHttpCommandDao DEFAULT_HTTP_DAO = new HttpCommandDao(1); // 默认http命令dao
	private NodeHashLocator locator;

	/**
	 * Fixed pool of 5 threads shared by every multi-host sendCommand call; more hosts than that
	 * queue up behind the 5-second waits. destroyClient shuts it down.
	 */
	private ExecutorService ES = Executors.newFixedThreadPool(5);

	public HttpCommandClient(int httpClientPoolSize, List<HostPort> hostports, HashAlgorithm hashAlgorithm) {
		for (HostPort hostport : hostports) {
			httpCommandDaos.put(hostport.toString(), new HttpCommandDao(httpClientPoolSize, hostport));
		}
		this.locator = new NodeHashLocator(HostPort.toString(hostports), Collections.emptyList(),
				hashAlgorithm).setAutoRehash(false);
	}

	public HttpCommandClient(List<HostPort> hostports, HashAlgorithm hashAlgorithm) {
		this(10, hostports, hashAlgorithm);
	}

	@Override
	public Response sendCommandWithResponse(Command cmd) {
		// A fresh random key lets the locator pick a host for an unkeyed send; wrapResponse then
		// reuses the same key to fetch the DAO for that host.
		String randomNumString = RandomUtils.randomString();
		String hostport = getSessionHostByKey(randomNumString);
		String url = composeUrl(hostport, cmd);
		return wrapResponse(randomNumString, url, hostport);
	}

	/**
	 * 请求url封装成响应对象
	 */
	private Response wrapResponse(String hashKey, String url, String hostPort) {
		IHttpCommandDao httpCommandDao = getHttpCommandDaoByKey(hashKey);
		String body = httpCommandDao.requestWithResponse(url);
		Response resp = null;
		// A null body is the only failure signal; it becomes a Response whose resp value is
		// "invoke fail", still tagged with the host.
		if (body != null) {
			resp = new Response().addValue(RESP, body).addValue(HOST_PORT, hostPort);
		} else {
			resp = buildFailResponse(hostPort);
		}
		return resp;
	}

	public Response sendHashCommandWithResp(String hashKey, Command cmd) {
		String hostport = getSessionHostByKey(hashKey);
		String requestUrl = composeUrl(hostport, cmd);
		return wrapResponse(hashKey, requestUrl, hostport);
	}

	@Override
	public boolean sendCommand(Command cmd) {
		String randomNumString = RandomUtils.randomString();
		return sendHashCommand(randomNumString, cmd);
	}

	@Override
	public boolean sendHashCommand(String hashKey, Command cmd) {
		String requestUrl = composeUrl(getSessionHostByKey(hashKey), cmd);
		// Success means only that the DAO returned a non-null body; the body itself is dropped.
		return getHttpCommandDaoByKey(hashKey).requestWithResponse(requestUrl) != null;
	}

	private Response buildFailResponse(String hostport) {
		return new Response().addValue(RESP, "invoke fail").addValue(HOST_PORT, hostport);
	}

	public List<Response> sendCommand(final Command cmd, HostPort... hostPorts) {
		// Futures are stored by the HostPort's hashCode and read back in argument order, so the
		// returned list lines up with hostPorts; no hosts gives an empty list.
		Map<Integer, Future<Response>> futures = new HashMap<Integer, Future<Response>>(hostPorts.length);

		for (final HostPort hostPort : hostPorts) {
			Future<Response> future = ES.submit(new Callable<Response>() {
				public Response call() throws Exception {
					String hostport = hostPort.toString();
					String requestUrl = composeUrl(hostport, cmd);
					String randomNumString = RandomUtils.randomString();
					// The URL names the target host, while the DAO doing the request comes from a
					// fresh random key through the locator.
					return wrapResponse(randomNumString, requestUrl, hostport);
				}
			});
			futures.put(hostPort.hashCode(), future);
		}

		List<Response> responses = new ArrayList<Response>(hostPorts.length);
		for (HostPort host : hostPorts) {
			Response resp = null;
			try {
				// Each wait allows 5000 ms from when this loop reaches that host, and the waits
				// run one after another, so three slow hosts can hold the call for about 15
				// seconds. A timeout, task failure or interrupt cancels the task and adds a fail
				// response for that host.
				resp = futures.get(host.hashCode()).get(5000, TimeUnit.MILLISECONDS);
				responses.add(resp);
			} catch (Exception e) {
				futures.get(host.hashCode()).cancel(true);
				LOG.error("wait http request : " + host.toString() + " fail !", e);
				responses.add(buildFailResponse(host.toString()));
			}
		}
		return responses;
	}

	public String getSessionHostByKey(String key) {
		return getHttpCommandDaoByKey(key).getHostPort();
	}

	/**
	 * 根据key获取hostport，获取httpCommandDao
	 */
	public IHttpCommandDao getHttpCommandDaoByKey(String key) {
		// Falls back to DEFAULT_HTTP_DAO when the node string matches no key in httpCommandDaos.
		String hostport = locator.getNodeByKey(key);
		if (httpCommandDaos.containsKey(hostport)) {
			return httpCommandDaos.get(hostport);
		}
		return DEFAULT_HTTP_DAO;
	}

	/**
	 * 构建请求url
	 */
	private String composeUrl(String hostport, Command cmd) {
		StringBuilder sb = new StringBuilder();
		sb.append(HTTP_PREFIX).append(hostport).append("/").append(cmd.getAction()).append("?");
		boolean isFirst = true;
		for (String p : cmd.getParams().keySet()) {
			if (!isFirst)
				sb.append("&");
			String encode = null;
			try {
				encode = URLEncoder.encode(cmd.getStringParam(p), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LOG.error("compose url fail ", e);
			}
			sb.append(p).append("=").append(encode);
			isFirst = false;
		}
		return sb.toString();
	}

	@Override
	public void destroyClient() {
		locator.stop();
		// After shutdown the pool rejects new tasks, so the multi-host sendCommand cannot be used
		// again.
		ES.shutdown();
	}

	public static void main(String[] args) {
	}
}
