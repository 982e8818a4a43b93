/*
 * Runs a local round trip. main first starts an HttpServer on HOST:PORT, whose
 * SimpleCommandExecutor sends action "test" to GroupHandler. It then posts a UTF-8 form with
 * Chinese text to /test on the same address and prints the reply body. The server and the post
 * both read HOST and PORT, so the system properties move them together.
 */
package com.zw.test;

import com.zw.zcf.command.executor.SimpleCommandExecutor;
import com.zw.zcf.server.HttpServer;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class Test {

	/**
	 * Where the server listens and the post goes; -Dtest.host and -Dtest.port point both
	 * elsewhere.
	 */
	private static final String HOST = System.getProperty("test.host", "192.168.199.218");
	private static final int PORT = Integer.getInteger("test.port", 8889);

	private String a;

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public static void main(String[] args) throws Exception {
		startServer();
		testPost();

	}

	private static String getString() {

		String s = "";

		// Appends "_" plus i for i from 0 to 1499, which gives 10×2 + 90×3 + 900×4 + 500×5 = 6390
		// characters, the length printed.
		for (int i = 0; i < 1500; i++) {
			s += "_" + i;
		}
		System.out.println(s.length());
		return s;
	}

	private static void testPost() throws IOException {
		HttpClient client = new HttpClient();

		final PostMethod method = new PostMethod("http://" + HOST + ":" + PORT + "/test?a=1");
		// the server reads the form as UTF-8; httpclient's default, ISO-8859-1, loses the Chinese
		method.getParams().setContentCharset("UTF-8");

		getString();

		method.addParameter("summary", "2014年9月17日，");
		method.addParameter("i18n", "cn");
		method.addParameter("c", "2");
		method.addParameter("b", "");

		client.executeMethod(method);

		System.out.println(method.getResponseBodyAsString());

	}

	private static void startServer() throws IOException {
		SimpleCommandExecutor executor = new SimpleCommandExecutor();
		// Registered under "test", the same name testPost puts in its URL path.
		executor.registerHandler("test", new GroupHandler());
		final HttpServer server = new HttpServer(HOST, PORT, executor);
		server.start();
	}

	@Override
	public String toString() {
		return a;
	}

}
